/*
 * Drives the token management endpoints against two logged-in users, admin and zhangsan, who are
 * set up fresh before each test. Each test acts over HTTP and then checks the Redis keys under the
 * tofly_oauth prefix, the user_details cache and the calls recorded on the mocked base services.
 * Together the tests cover paging, lookup by token, logout by token or by user id, and the
 * inner-only remove call. They also cover what follows when a login's auth entry expires or is
 * deleted.
 */
package com.pelvaren.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pelvaren.common.core.entity.ResultRespone;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.http.MediaType;

class TokenControllerTests extends AuthTestSupport {

    @Autowired
    private CacheManager cacheManager;

    private String adminToken;

    @BeforeEach
    void loginTwoUsers() throws Exception {
        // The logout and expiry tests verify this call for admin, so it is stubbed before either
        // user logs in.
        when(baseUserLoginService.updateUserOperationTime("admin")).thenReturn(ResultRespone.success(true));
        givenUser(1, "admin", "");
        givenUser(2, "zhangsan", "");
        // Only admin's token is kept, since later Redis keys and requests are built from it.
        adminToken = login("admin");
        login("zhangsan");
    }

    @Test
    void pageListsLoggedInTokens() throws Exception {
        // An empty query falls back to a page size of 20 and lists both logins.
        mvc.perform(post("/token/page").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(jsonPath("$.result.size").value(20)).andExpect(jsonPath("$.result.total").value(2))
                .andExpect(jsonPath("$.result.records[*].username").value(containsInAnyOrder("admin", "zhangsan")));
        // With a total of 2 and a size of 1, page 2 holds exactly one record.
        mvc.perform(post("/token/page").contentType(MediaType.APPLICATION_JSON).content("{\"current\":2,\"size\":1}"))
                .andExpect(jsonPath("$.result.records.length()").value(1)).andExpect(jsonPath("$.result.total").value(2));
    }

    @Test
    void userByToken() throws Exception {
        mvc.perform(get("/token/getUserByToken/" + adminToken))
                .andExpect(jsonPath("$.result.username").value("admin")).andExpect(jsonPath("$.result.userid").value(1))
                .andExpect(jsonPath("$.result.enabled").value(true));
    }

    @Test
    void logoutByTokenClearsCacheAndReportsSessionTime() throws Exception {
        mvc.perform(delete("/token/" + adminToken)).andExpect(jsonPath("$.result").value(true));
        verify(baseUserLoginService).updateUserOperationTime("admin");
        assertThat(redis.hasKey("tofly_oauth:auth:" + adminToken + "_2")).isFalse();
        assertThat(redis.hasKey("tofly_oauth:access:" + adminToken)).isFalse();
        // The cache entry must still exist and hold null: if get("admin") returned null, calling
        // get() on it would throw instead of passing.
        assertThat(cacheManager.getCache("user_details").get("admin").get()).isNull();
    }

    @Test
    void logoutByUserIdRemovesThatUsersToken() throws Exception {
        // A client_credentials token sits in the store beside the two user logins while logout by
        // user id searches for user 1.
        token("client_credentials");
        // 用户ID按 long 比较：2^32+1 不是 1
        mvc.perform(delete("/token/logout").param("userId", "4294967297")).andExpect(jsonPath("$.code").value(ResultRespone.FAIL));
        // The first logout for user 1 succeeds and removes admin's access key.
        mvc.perform(delete("/token/logout").param("userId", "1")).andExpect(jsonPath("$.result").value(true));
        assertThat(redis.hasKey("tofly_oauth:access:" + adminToken)).isFalse();
        // Repeating the logout finds no token left for user 1 and fails. With the two calls above,
        // this makes three logout requests, and each one is expected in the log with type "1" and
        // the second argument "Y", the failed ones included.
        mvc.perform(delete("/token/logout").param("userId", "1")).andExpect(jsonPath("$.code").value(ResultRespone.FAIL));
        // 标注了 ToFlyAppLog 的调用记录到操作日志
        verify(baseLogService, times(3)).saveLog(argThat(sysLog -> "注销登出".equals(sysLog.get("title"))
                && "1".equals(sysLog.get("type")) && "/token/logout".equals(sysLog.get("requestUri"))), eq("Y"));
    }

    @Test
    void loginPastItsDayIsSkipped() throws Exception {
        // token 认证信息 24 小时后过期，access key 仍在
        redis.delete("tofly_oauth:auth:" + adminToken);
        // Without its auth entry, the admin login drops out of the page even though its access key
        // remains.
        mvc.perform(post("/token/page").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(jsonPath("$.result.records[*].username").value(containsInAnyOrder("zhangsan")));
        // The remaining login of zhangsan still logs out normally.
        mvc.perform(delete("/token/logout").param("userId", "2")).andExpect(jsonPath("$.result").value(true));
    }

    @Test
    void removeIsForInnerCallsOnly() throws Exception {
        String body = "{\"client_id\":\"tofly\",\"username\":\"admin\"}";
        // Without the from header the call is refused, and admin's access token stays in place.
        mvc.perform(delete("/token/remove").contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isForbidden());
        assertThat(redis.hasKey("tofly_oauth:access:" + adminToken)).isTrue();
        // With from set to Y, the same body removes admin's token.
        mvc.perform(delete("/token/remove").header("from", "Y").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.result").value(true));
        assertThat(redis.hasKey("tofly_oauth:access:" + adminToken)).isFalse();
    }

    @Test
    void expiredLoginReportsSessionTime() throws Exception {
        // Here only the key's one-second lifetime runs out and no request is made, so the report
        // of admin's session time within five seconds must come from the expiry itself.
        redis.expire("tofly_oauth:auth:" + adminToken, java.time.Duration.ofSeconds(1));
        verify(baseUserLoginService, timeout(5000)).updateUserOperationTime("admin");
        // The "_2" key may disappear after the report, so this loop polls up to 20 times at 100
        // ms, about two seconds, before the final check.
        for (int i = 0; i < 20 && redis.hasKey("tofly_oauth:auth:" + adminToken + "_2"); i++) {
            Thread.sleep(100);
        }
        assertThat(redis.hasKey("tofly_oauth:auth:" + adminToken + "_2")).isFalse();
    }
}
