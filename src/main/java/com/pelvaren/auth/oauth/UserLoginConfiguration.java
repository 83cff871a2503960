/*
 * Registers UserLoginListener with the Feign login client, only in web applications. @EnableAsync
 * turns on async execution, so the listener's @Async method runs off the login thread.
 */
package com.pelvaren.auth.oauth;

import com.pelvaren.auth.feign.BaseUserLoginService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 用户登录 配置类
 */
@EnableAsync
@Configuration
@ConditionalOnWebApplication
public class UserLoginConfiguration {

	private final BaseUserLoginService baseUserLoginService;
	
	@Bean
	public UserLoginListener userLoginListener() {
		return new UserLoginListener(baseUserLoginService);
	}

	public UserLoginConfiguration(BaseUserLoginService baseUserLoginService) {
		this.baseUserLoginService = baseUserLoginService;
	}
}
