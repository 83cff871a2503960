/*
 * Turns each Spring Security authentication-failure event into a call to handle with the failure's
 * exception and the attempted authentication. Because the listener type is the abstract failure
 * event, every failure subtype, such as bad credentials or a locked account, arrives here. Only
 * concrete subclasses registered as beans receive events.
 */
package com.pelvaren.common.oauth.handler;

import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * 认证失败事件处理
 */
public abstract class AbstractAuthenticationFailureEvenHandler implements ApplicationListener<AbstractAuthenticationFailureEvent> {

    @Override
    public void onApplicationEvent(AbstractAuthenticationFailureEvent event) {
        handle(event.getException(), event.getAuthentication());
    }

    /**
     * 处理认证失败
     *
     * @param authenticationException 登录的异常
     * @param authentication          登录对象
     */
    public abstract void handle(AuthenticationException authenticationException, Authentication authentication);
}
