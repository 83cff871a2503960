package com.pelvaren.auth.feign;

import com.pelvaren.common.core.entity.ResultRespone;
import com.pelvaren.auth.feign.factory.BaseUserLoginServiceFallbackFactory;
import com.pelvaren.entity.pojo.User;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 基础用户数据服务接口
 *
 */
@FeignClient(contextId = "baseUserLoginService", value = "tofly-base", fallbackFactory = BaseUserLoginServiceFallbackFactory.class)
public interface BaseUserLoginService {

    /**
     * 修改用户登录状态
     *
     * @param sysUser
     * @param from
     * @return
     */
    @PostMapping("/user/info/update")
    ResultRespone<Boolean> updateUserInfo(@RequestBody User sysUser, @RequestHeader("from") String from);

    /**
     * 记录登录时长
     *
     * @param username
     * @return
     */
    @PutMapping("/log/updateUserOperationTime")
    ResultRespone<Boolean> updateUserOperationTime(@RequestParam("username") String username);

}
