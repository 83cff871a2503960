/*
 * Supplies the log client used when the remote save fails. It logs the record with the cause's
 * stack trace and returns null instead of a response object.
 */
package com.pelvaren.common.log.service;

import feign.hystrix.FallbackFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 操作日志服务的 fallbackFactory：记录失败，不影响被记录的调用
 */
@Component
public class BaseLogServiceFallbackFactory implements FallbackFactory<BaseLogService> {

    private static final Logger log = LoggerFactory.getLogger(BaseLogServiceFallbackFactory.class);

    @Override
    public BaseLogService create(Throwable throwable) {
        return (sysLog, from) -> {
            log.error("保存操作日志失败:{}", sysLog, throwable);
            return null;
        };
    }
}
