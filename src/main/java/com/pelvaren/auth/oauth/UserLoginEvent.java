/*
 * Application event whose source is the partial User to update after login.
 */
package com.pelvaren.auth.oauth;

import com.pelvaren.entity.pojo.User;

import org.springframework.context.ApplicationEvent;

/**
 * 用户登录事件
 */
public class UserLoginEvent extends ApplicationEvent {

	public UserLoginEvent(User source) {
		super(source);
	}

}
