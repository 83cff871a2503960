/*
 * Builds the fallback that Feign uses for BaseUserService when a remote call fails. It passes each
 * failure's cause into a fresh fallback instance for logging.
 */
package com.pelvaren.auth.feign.factory;

import com.pelvaren.auth.feign.BaseUserService;
import com.pelvaren.auth.feign.fallback.BaseUserServiceFallbackImpl;

import feign.hystrix.FallbackFactory;

import org.springframework.stereotype.Component;

/**
 * fallbackFactory
 */
@Component
public class BaseUserServiceFallbackFactory implements FallbackFactory<BaseUserService> {

    @Override
    public BaseUserService create(Throwable throwable) {
        BaseUserServiceFallbackImpl baseUserService = new BaseUserServiceFallbackImpl();
        // The cause has to be set before the fallback is returned, because its methods log it.
        baseUserService.setThrowable(throwable);
        return baseUserService;
    }

}
