/*
 * Lets static code publish Spring events. Spring injects the application context into this bean at
 * startup, and the bean keeps it in a static field.
 */
package com.pelvaren.common.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.stereotype.Component;

/**
 * 持有 Spring 上下文，供静态方法发布事件
 */
@Component
public class SpringContextHolder implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        SpringContextHolder.applicationContext = context;
    }

    public static void publishEvent(ApplicationEvent event) {
        // Until Spring has injected the context the field is null, so an earlier call throws
        // NullPointerException.
        applicationContext.publishEvent(event);
    }
}
