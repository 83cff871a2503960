/*
 * Smoke test: the full application context boots against Redis database 15, and the actuator
 * health endpoint answers 200 with status UP.
 */
package com.pelvaren.auth;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

class AuthApplicationTests extends AuthTestSupport {

    @Test
    void startsOnRedisAndAnswersHealth() throws Exception {
        mvc.perform(get("/actuator/health")).andExpect(status().isOk()).andExpect(jsonPath("$.status").value("UP"));
    }
}
