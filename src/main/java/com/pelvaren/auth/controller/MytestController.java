/*
 * Exposes two test endpoints, one returning the user that SecurityUtils gives for the current
 * request and one returning a fixed string, and prints the injected log service once at startup.
 */
package com.pelvaren.auth.controller;

import com.pelvaren.common.log.service.BaseLogService;
import com.pelvaren.common.oauth.util.SecurityUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.User;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MytestController {

    @Autowired
    private BaseLogService baseLogService;

    @RequestMapping("/test")
    public User test() {
        return SecurityUtils.getUser();
    }

    @RequestMapping("/test2")
    public String test2() {
        return "111111111111";
    }

    @PostConstruct
    public void tt(){
        // Runs once after injection, so the printed text shows whether a BaseLogService bean was
        // wired in.
        System.out.println("baseLogService:------------------->"+baseLogService);
    }
}
