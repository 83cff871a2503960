/*
 * Starts the authorization and authentication module as a Spring Boot application under the
 * project's own application annotation.
 */
package com.pelvaren.auth;

import com.pelvaren.baseapi.config.ToflyWebColudApplication;

import org.springframework.boot.SpringApplication;

/**
 * 授权认证模块
 */
@ToflyWebColudApplication
public class AuthApplication {

    public static void main(String[] args) {

        SpringApplication.run(AuthApplication.class, args);
    }
}
