/*
 * Reads the current thread's security context and returns its principal only when it is a
 * ToflyUser. No authentication, or a principal of any other type, gives null.
 */
package com.pelvaren.common.oauth.util;

import com.pelvaren.common.oauth.auth.ToflyUser;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 安全工具类
 */
public class SecurityUtils {

    /**
     * 获取当前请求的登录用户，未登录时返回 null
     */
    public static ToflyUser getUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof ToflyUser) {
            return (ToflyUser) authentication.getPrincipal();
        }
        return null;
    }
}
