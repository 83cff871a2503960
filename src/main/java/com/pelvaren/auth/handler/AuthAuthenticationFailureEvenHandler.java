/*
 * Logs each failed authentication with the principal and the exception's localized message. The
 * inherited base class supplies the rest of the failure handling.
 */
package com.pelvaren.auth.handler;

import com.pelvaren.common.oauth.handler.AbstractAuthenticationFailureEvenHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * 认证授权 失败
 *
 */
@Component
public class AuthAuthenticationFailureEvenHandler extends AbstractAuthenticationFailureEvenHandler {

    private static final Logger log = LoggerFactory.getLogger(AuthAuthenticationFailureEvenHandler.class);

    @Override
    public void handle(AuthenticationException authenticationException, Authentication authentication) {
        // The principal is passed straight to the log, so whatever object the token carries is
        // printed through its toString.
        log.info("用户：{} 登录失败，异常：{}", authentication.getPrincipal(), authenticationException.getLocalizedMessage());
    }
}
