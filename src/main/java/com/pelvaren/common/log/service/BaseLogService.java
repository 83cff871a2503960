package com.pelvaren.common.log.service;

import com.pelvaren.common.core.entity.ResultRespone;

import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * 操作日志服务接口
 */
@FeignClient(contextId = "baseLogService", value = "tofly-base", fallbackFactory = BaseLogServiceFallbackFactory.class)
public interface BaseLogService {

    /**
     * 保存操作日志
     *
     * @param sysLog 日志
     * @param from   内部调用标记
     * @return 是否成功
     */
    @PostMapping("/log/save")
    ResultRespone<Boolean> saveLog(@RequestBody Map<String, Object> sysLog, @RequestHeader("from") String from);
}
