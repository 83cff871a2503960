package com.pelvaren.auth;

import com.pelvaren.auth.feign.BaseUserLoginService;
import com.pelvaren.auth.feign.BaseUserService;
import com.pelvaren.common.log.service.BaseLogService;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 测试基类：真实的 redis（第 15 号库，每个测试前清空），tofly-base 的 Feign 客户端用 mock 代替
 */
@SpringBootTest(properties = "spring.redis.database=15")
@AutoConfigureMockMvc
public abstract class AuthTestSupport {

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected StringRedisTemplate redis;

    @MockBean
    protected BaseUserService baseUserService;

    @MockBean
    protected BaseUserLoginService baseUserLoginService;

    @MockBean
    protected BaseLogService baseLogService;

    @BeforeEach
    void flushRedis() {
        redis.getConnectionFactory().getConnection().flushDb();
    }
}
