/*
 * Registers the Redis beans the auth service uses: an object template whose keys are written as
 * plain strings, string value operations, and a listener container. The key-expiration listener is
 * attached to that container. The listener bean takes the container as an argument, so Spring
 * creates the container first.
 */
package com.pelvaren.auth.config;

import com.pelvaren.auth.callback.RedisKeyExpirationListerner;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * redis 配置
 */
@Configuration
public class RedisConfiguration {

    /** 键按字符串写入，与 RedisTokenStore 的键一致；值仍用 JDK 序列化 */
    @Bean
    public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        // Only the key serializer is replaced, so token keys stay readable strings while values
        // keep the template's default serialization; the login test reads the "_2" key back
        // through this template.
        redisTemplate.setKeySerializer(RedisSerializer.string());
        return redisTemplate;
    }

    /** 字符串的键值操作，如 loginLockNew */
    @Bean
    public ValueOperations<String, String> valueOperations(StringRedisTemplate stringRedisTemplate) {
        // Backed by the injected StringRedisTemplate, so keys and values are both plain strings.
        return stringRedisTemplate.opsForValue();
    }

    @Bean
    public RedisMessageListenerContainer redisMessageListenerContainer(RedisConnectionFactory redisConnectionFactory) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(redisConnectionFactory);
        return container;
    }

    /** 监听 token 认证信息过期，记录登录时长 */
    @Bean
    public RedisKeyExpirationListerner redisKeyExpirationListerner(RedisMessageListenerContainer container) {
        return new RedisKeyExpirationListerner(container);
    }
}
