/*
 * Wraps every method carrying the log annotation. Before the method runs it records the
 * annotation's title and type, the request URI, HTTP method, client IP, current username and start
 * time. It then runs the method and posts the record to the log service. The post sits in a
 * finally block, so a record is sent whether the method returns or throws.
 */
package com.pelvaren.common.log.aspect;

import com.pelvaren.common.core.util.IpUtil;
import com.pelvaren.common.log.annotation.ToFlyAppLog;
import com.pelvaren.common.log.service.BaseLogService;
import com.pelvaren.common.oauth.auth.ToflyUser;
import com.pelvaren.common.oauth.util.SecurityUtils;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 操作日志切面：记录标注了 ToFlyAppLog 的方法调用，发送到 tofly-base
 */
@Aspect
@Component
public class ToFlyAppLogAspect {

    private final BaseLogService baseLogService;

    @Around("@annotation(appLog)")
    public Object around(ProceedingJoinPoint point, ToFlyAppLog appLog) throws Throwable {
        // Needs a bound servlet request; outside request handling currentRequestAttributes throws
        // IllegalStateException before the method runs.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        ToflyUser user = SecurityUtils.getUser();
        Map<String, Object> sysLog = new HashMap<>(8);
        sysLog.put("title", appLog.title());
        sysLog.put("type", appLog.type());
        sysLog.put("requestUri", request.getRequestURI());
        sysLog.put("method", request.getMethod());
        sysLog.put("remoteAddr", IpUtil.getIpAddr(request));
        // Calls with no logged-in user are recorded with a null creator instead of failing.
        sysLog.put("createBy", user == null ? null : user.getUsername());
        sysLog.put("createTime", LocalDateTime.now().toString());
        try {
            return point.proceed();
        } finally {
            // The "Y" header marks the call as internal, the value InnerCallAspect checks for.
            baseLogService.saveLog(sysLog, "Y");
        }
    }

    public ToFlyAppLogAspect(BaseLogService baseLogService) {
        this.baseLogService = baseLogService;
    }
}
