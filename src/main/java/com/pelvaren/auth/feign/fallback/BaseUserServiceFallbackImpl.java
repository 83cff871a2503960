/*
 * Stands in for BaseUserService when the user lookup fails. It logs the error with the stored
 * cause and returns null.
 */
package com.pelvaren.auth.feign.fallback;

import com.pelvaren.auth.feign.BaseUserService;
import com.pelvaren.common.core.entity.ResultRespone;
import com.pelvaren.entity.pojo.UserInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Description: BaseUserService 实现
 */
@Component
public class BaseUserServiceFallbackImpl implements BaseUserService {

    private static final Logger log = LoggerFactory.getLogger(BaseUserServiceFallbackImpl.class);

    private Throwable throwable;

    @Override
    public ResultRespone<UserInfo> getInfo(String username, String from) {
        log.error("查询用户失败", username, throwable);
        // ToFlyUserDetailsService.getUserDetails treats this null like an unknown user and throws
        // UsernameNotFoundException.
        return null;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
