/*
 * Checks how the auth service reaches tofly-base through Ribbon. The load-balancer rule prefers
 * the port stored under the Redis key loginLockNew. A password login whose user lookup can reach
 * neither instance ends in a 401 that carries the bad-credentials message. Redis database 15 keeps
 * these keys apart from other data.
 */
package com.pelvaren.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 真实的 Feign 客户端与 Ribbon，tofly-base 的两个实例都无法连接（Ribbon 的配置在 JVM 内共用，实例在测试中直接设置）
 */
@SpringBootTest(properties = "spring.redis.database=15")
@AutoConfigureMockMvc
@DirtiesContext
class ToflyBaseCallTests {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private StringRedisTemplate redis;

    @Autowired
    private SpringClientFactory clientFactory;

    private BaseLoadBalancer loadBalancer;

    @BeforeEach
    void unreachableToflyBase() {
        loadBalancer = (BaseLoadBalancer) clientFactory.getLoadBalancer("tofly-base");
        // Ports 1 and 2 are the only listed servers, so the rule test can tell a preferred port
        // from a listed fallback by port number alone.
        loadBalancer.setServersList(Arrays.asList(new Server("localhost", 1), new Server("localhost", 2)));
    }

    @Test
    void ruleChoosesTheLoginLockNewPortElseAListedOne() {
        IRule rule = loadBalancer.getRule();
        redis.opsForValue().set("loginLockNew", "2");
        for (int i = 0; i < 10; i++) {
            // Ten picks in a row all land on port 2, so the choice follows the key rather than
            // rotating over the list.
            assertThat(rule.choose(null).getPort()).isEqualTo(2);
        }
        redis.opsForValue().set("loginLockNew", "9");
        // Port 9 is not in the list, so the rule must fall back to one of the two listed servers.
        assertThat(rule.choose(null).getPort()).isIn(1, 2);
        // Removed so that the key does not steer later calls in the same Redis database.
        redis.delete("loginLockNew");
    }

    @Test
    void loginWithToflyBaseDownIsRefusedThroughTheFallback() throws Exception {
        // Clearing admin's cached details makes the login look the user up again through
        // tofly-base instead of answering from the cache.
        redis.delete("user_details::admin");
        mvc.perform(post("/oauth/token").header("Authorization", AuthTestSupport.CLIENT)
                        .param("grant_type", "password").param("username", "admin").param("password", "admin123"))
                .andExpect(status().isUnauthorized()).andExpect(status().reason("admin用户或者密码错误"));
    }
}
