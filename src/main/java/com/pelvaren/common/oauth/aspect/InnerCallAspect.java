/*
 * Runs before any method marked innerCall and reads the current request's from header. It throws
 * AccessDeniedException unless the header is exactly "Y", so a missing header or "y" is refused.
 */
package com.pelvaren.common.oauth.aspect;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 内部调用校验：标注了 innerCall 的方法只接受带请求头 from: Y 的调用
 */
@Aspect
@Component
public class InnerCallAspect {

    @Before("@annotation(com.pelvaren.common.oauth.auth.innerCall)")
    public void checkInnerCall() {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        // The constant goes first so a missing header compares as unequal instead of throwing.
        if (!"Y".equals(request.getHeader("from"))) {
            throw new AccessDeniedException("只允许内部调用");
        }
    }
}
