/*
 * Receives UserLoginEvent on an async thread and forwards the event's User to the base service's
 * update endpoint, sending "Y" as the from header.
 */
package com.pelvaren.auth.oauth;

import com.pelvaren.auth.feign.BaseUserLoginService;
import com.pelvaren.entity.pojo.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Async;

/**
 * 异步监听用户登录事件
 */
public class UserLoginListener {

	private final static Logger log = LoggerFactory.getLogger(UserLoginListener.class);

	private BaseUserLoginService baseUserLoginService;

	public UserLoginListener(BaseUserLoginService baseUserLoginService) {
		this.baseUserLoginService = baseUserLoginService;
	}

	@Async
	@Order
	@EventListener(UserLoginEvent.class)
	public void saveSysLog(UserLoginEvent event) {
		// The source is always a User, because UserLoginEvent's constructor accepts only that
		// type.
		User user = (User) event.getSource();
		log.info("baseUserService:{}", baseUserLoginService);
		// The result is ignored. A remote failure reaches the fallback, which logs it and returns
		// null, so the login itself is not affected.
		baseUserLoginService.updateUserInfo(user, "Y");
	}

}
