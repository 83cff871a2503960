/*
 * Returns the client IP for a request: the first X-Forwarded-For entry if present, otherwise the
 * connection's remote address.
 */
package com.pelvaren.common.core.util;

import javax.servlet.http.HttpServletRequest;

/**
 * IP 工具类
 */
public class IpUtil {

    /**
     * 获取请求方的 IP，经过代理时取 X-Forwarded-For 中的第一个
     */
    public static String getIpAddr(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (StringUtil.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            return request.getRemoteAddr();
        }
        // A header of "a, b" yields "a".
        return ip.split(",")[0].trim();
    }
}
