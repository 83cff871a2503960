package com.pelvaren.auth.feign;

import com.pelvaren.common.core.entity.ResultRespone;
import com.pelvaren.auth.feign.factory.BaseUserServiceFallbackFactory;
import com.pelvaren.entity.pojo.UserInfo;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * 基础用户数据服务接口
 *
 */
@FeignClient(contextId = "baseUserService", value = "tofly-base", fallbackFactory = BaseUserServiceFallbackFactory.class)
public interface BaseUserService {

    /**
     * 通过用户名查询用户、角色信息
     *
     * @param userName 用户名
     * @param from
     * @return 用户信息
     */
    @GetMapping("/user/info/{username}")
    ResultRespone<UserInfo> getInfo(@PathVariable("username") String userName, @RequestHeader("from") String from);

}
