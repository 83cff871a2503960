/*
 * Base for the auth integration tests. It boots the whole application with MockMvc, points Redis
 * at database 15 and wipes it before each test, and replaces three Feign clients with Mockito
 * mocks. Subclasses stub a user with givenUser, then call the token endpoint through token or
 * login.
 */
package com.pelvaren.auth;

import com.pelvaren.auth.feign.BaseUserLoginService;
import com.pelvaren.auth.feign.BaseUserService;
import com.pelvaren.common.log.service.BaseLogService;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import com.pelvaren.common.core.entity.ResultRespone;
import com.pelvaren.entity.pojo.UserInfo;

import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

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

    /**
     * Unstubbed calls on these mocks return null; that is how LoginTests gets its unknown-user
     * reply for "nobody".
     */
    @MockBean
    protected BaseUserService baseUserService;

    @MockBean
    protected BaseUserLoginService baseUserLoginService;

    @MockBean
    protected BaseLogService baseLogService;

    /** 所有测试用户的密码 admin123，按 ToflyAuthenticationProvider 的校验方式存为 "{bcrypt}admin123" 的 BCrypt 值 */
    protected static final String PASSWORD = "admin123";

    /**
     * HTTP Basic credentials for the OAuth2 client: id and secret joined by a colon and
     * Base64-encoded.
     */
    protected static final String CLIENT = "Basic " + Base64.getEncoder().encodeToString("tofly:CLIENT_SECRET_PLACEHOLDER".getBytes());

    /** tofly-base 中的用户，extra 为 sysUser 的其余字段 */
    protected void givenUser(long id, String username, String extra) throws Exception {
        // extra is spliced in after userLevel and must be empty or start with a comma. It may
        // repeat userLevel, and Jackson keeps the last value, so ,"userLevel":"1" turns "2" into
        // "1".
        String json = "{\"sysUser\":{\"id\":" + id + ",\"username\":\"" + username
                + "\",\"password\":\"$2a$10$BI.OQSUiAicq8Rgz4q5VqOrEVqRff57HQqPISdJ2GZq14eU53yC/m\",\"userLevel\":\"2\"" + extra
                + "},\"roles\":[1],\"permissions\":[\"sys_user_view\"]}";
        // Matches only this username with header "Y"; stubbing the same username again replaces
        // the earlier answer.
        when(baseUserService.getInfo(username, "Y")).thenReturn(ResultRespone.success(new ObjectMapper().readValue(json, UserInfo.class)));
    }

    protected ResultActions token(String grantType, String... params) throws Exception {
        MockHttpServletRequestBuilder request = post("/oauth/token").header("Authorization", CLIENT).param("grant_type", grantType);
        // params are name/value pairs, so their count must be even;
        // ("username","admin","password","x") adds two parameters.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request);
    }

    /** 密码方式登录，返回 access token */
    protected String login(String username) throws Exception {
        String body = token("password", "username", username, "password", PASSWORD).andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$.result.accessToken");
    }

    @BeforeEach
    void flushRedis() {
        // flushDb clears only the selected database, 15.
        redis.getConnectionFactory().getConnection().flushDb();
    }
}
