/*
 * Passes the Authentication of each successful-authentication event to the abstract handle method.
 * Only concrete subclasses registered as beans receive events, and they decide what to do.
 */
package com.pelvaren.common.oauth.handler;

import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;

/**
 * 认证成功事件处理
 */
public abstract class AbstractAuthenticationSuccessEventHandler implements ApplicationListener<AuthenticationSuccessEvent> {

    @Override
    public void onApplicationEvent(AuthenticationSuccessEvent event) {
        handle(event.getAuthentication());
    }

    /**
     * 处理认证成功
     *
     * @param authentication 登录对象
     */
    public abstract void handle(Authentication authentication);
}
