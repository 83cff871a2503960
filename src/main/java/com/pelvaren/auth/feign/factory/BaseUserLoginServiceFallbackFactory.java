/*
 * Builds the fallback that Feign uses for BaseUserLoginService when a remote call fails. It hands
 * the failure cause to the new fallback instance so that its log lines carry the cause.
 */
package com.pelvaren.auth.feign.factory;

import com.pelvaren.auth.feign.BaseUserLoginService;
import com.pelvaren.auth.feign.fallback.BaseUserLoginServiceFallbackImpl;

import feign.hystrix.FallbackFactory;

import org.springframework.stereotype.Component;

/**
 * fallbackFactory
 */
@Component
public class BaseUserLoginServiceFallbackFactory implements FallbackFactory<BaseUserLoginService> {

    @Override
    public BaseUserLoginService create(Throwable throwable) {
        BaseUserLoginServiceFallbackImpl baseUserService = new BaseUserLoginServiceFallbackImpl();
        // Each failure gets its own fallback object, so the cause stored here is never shared
        // between calls.
        baseUserService.setThrowable(throwable);
        return baseUserService;
    }

}
