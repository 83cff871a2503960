/*
 * Stands in for BaseUserLoginService when a remote call fails. Each method logs the error together
 * with the stored cause and returns null in place of a response.
 */
package com.pelvaren.auth.feign.fallback;

import com.pelvaren.auth.feign.BaseUserLoginService;
import com.pelvaren.common.core.entity.ResultRespone;
import com.pelvaren.entity.pojo.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Description: BaseUserLoginService 实现
 */
@Component
public class BaseUserLoginServiceFallbackImpl implements BaseUserLoginService {

    private static final Logger log = LoggerFactory.getLogger(BaseUserLoginServiceFallbackImpl.class);

    /**
     * Set by BaseUserLoginServiceFallbackFactory for each failure and read only when logging.
     */
    private Throwable throwable;

    @Override
    public ResultRespone<Boolean> updateUserInfo(User sysUser, String from) {
        log.error("修改用户登录状态信息失败", sysUser, throwable);
        // A null result means no response at all, not a Boolean false. UserLoginListener ignores
        // the return value, so a failed update is visible only in this log.
        return null;
    }

    @Override
    public ResultRespone<Boolean> updateUserOperationTime(String username) {
        log.error("统计用户登录时长信息失败:{}", username, throwable);
        return null;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
