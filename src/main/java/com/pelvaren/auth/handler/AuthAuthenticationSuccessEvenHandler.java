/*
 * Writes an info log line with the principal each time authentication succeeds. It does nothing
 * else.
 */
package com.pelvaren.auth.handler;

import com.pelvaren.common.oauth.handler.AbstractAuthenticationSuccessEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * 认证授权 成功
 *
 */
@Component
public class AuthAuthenticationSuccessEvenHandler extends AbstractAuthenticationSuccessEventHandler {

    private static final Logger log = LoggerFactory.getLogger(AuthAuthenticationSuccessEvenHandler.class);

    @Override
    public void handle(Authentication authentication) {
        // Only logs; no user record is changed here.
        log.info("用户：{} 登录成功", authentication.getPrincipal());
    }
}
