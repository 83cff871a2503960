/*
 * Web security for the service: actuator and token paths are open, every other request needs
 * authentication, and CSRF protection is off. The authentication manager and a BCrypt password
 * encoder are exposed as beans, and @Order(80) sets this configuration's position among the
 * security configurers.
 */
package com.pelvaren.auth.config;

import lombok.SneakyThrows;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
@Order(80)
public class ToflyWebSecurityConfiguration extends WebSecurityConfigurerAdapter {

	@SneakyThrows
	@Override
	protected void configure(HttpSecurity http) {

		// Rules are checked in order, so the permitAll paths must come before anyRequest.
		http.authorizeRequests()
				.antMatchers("/actuator/**","/token/**").permitAll()
				.anyRequest().authenticated()
				.and().csrf().disable();
	}

	@SneakyThrows
	@Override
	@Bean
	public AuthenticationManager authenticationManagerBean() {

		// Publishing the manager as a bean lets the authorization server inject it, which the
		// password grant needs.
		return super.authenticationManagerBean();
	}

	@Bean  
    public  PasswordEncoder passwordEncoder() {  
		//客户端密钥按 BCrypt 散列保存和校验
		return new BCryptPasswordEncoder();
    }
}
