/*
 * Drives the token and check_token endpoints end to end against Redis, with the remote user and
 * login services mocked. It covers a password login with an RSA-encrypted password and the Redis
 * keys it leaves behind. It also covers each refusal message, the wrong-password counter up to
 * locking, the client-credentials and refresh-token grants, and token checking.
 */
package com.pelvaren.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.util.ReflectionTestUtils;

class LoginTests extends AuthTestSupport {

    /** README 中的公钥 */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA500Pu4YxAIdSF1K9GS2AKcUez8l4Uqd1E6pu3GnOOMy/qkamJjKtrVL5A8bAKk8ZhccSFGHkMUwIMZSB3328GHy7z7GglSqk77mlPKh9yZ0SLJJ9jBrhGdkI/S+1LMpxBm5SGsHtFfHRw/c8AWSOB/kCxbEc0/leWxEh85KIYPzhexPOqZ1iJFGNneid+7oadD7lKYJUF+YsfHHjV1dvfObIGLHARWAvn8qV0ezMYIv53QXjCM6oDknVlClQa2QteZMF2YTpGE1IahJJBjfCMtjDCWX4H/XzhdoEZNVMPRzovYS87Pq4zQDeZLNuoi8M1tk77hJKxGkRbfpXtZIZ7QIDAQAB";

    /**
     * The string template cannot decode the JDK-serialized "_2" value, so that value is read
     * through this template.
     */
    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    @Test
    void passwordLoginWithRsaPasswordStoresTokenKeys() throws Exception {
        // extra overrides the default user level with "1" and sets the real name the response must
        // echo.
        givenUser(1, "admin", ",\"userLevel\":\"1\",\"realName\":\"管理员\"");
        // A pending loginLockNew value. The login must remove this key and store its value under
        // the new access token.
        redis.opsForValue().set("loginLockNew", "projA");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
        // Encrypts with the public key and the padding RSAUtils uses, then Base64-encodes. The
        // server decrypts this back to admin123, while other tests send the plain password.
        String password = Base64.getEncoder().encodeToString(cipher.doFinal(PASSWORD.getBytes()));

        String body = token("password", "username", "admin", "password", password).andExpect(status().isOk())
                .andExpect(jsonPath("$.result.realName").value("管理员"))
                .andExpect(jsonPath("$.result.refreshToken").isNotEmpty())
                .andReturn().getResponse().getContentAsString();
        String token = JsonPath.read(body, "$.result.accessToken");
        String authKey = "tofly_oauth:auth:" + token;
        assertThat(redis.hasKey("tofly_oauth:access:" + token)).isTrue();
        // The auth entry lives at most 86400 s (one day); the lower bound of 86000 allows for time
        // spent in the test.
        assertThat(redis.getExpire(authKey)).isBetween(86000L, 86400L);
        assertThat(redisTemplate.opsForValue().get(authKey + "_2")).isEqualTo("admin");
        assertThat(redis.hasKey("loginLockNew")).isFalse();
        assertThat(redis.opsForValue().get(token)).isEqualTo("projA");
        verify(baseUserLoginService, timeout(3000)).updateUserInfo(
                argThat(user -> user.getId() == 1 && user.getPwderrtimes() == 0 && "127.0.0.1".equals(ReflectionTestUtils.getField(user, "lastIp"))), eq("Y"));
    }

    @Test
    void refusedLoginsTellWhy() throws Exception {
        token("password", "username", "", "password", PASSWORD).andExpect(status().reason("用户名不能为空"));
        token("password", "username", "admin", "password", "").andExpect(status().reason("密码不能为空"));
        // getInfo is not stubbed for nobody, so the mock answers null and the login is refused
        // with 401.
        token("password", "username", "nobody", "password", PASSWORD)
                .andExpect(status().isUnauthorized()).andExpect(status().reason("nobody用户或者密码错误"));
        givenUser(4, "disabled", ",\"statusFlag\":\"0\"");
        token("password", "username", "disabled", "password", PASSWORD).andExpect(status().reason("用户已处于禁用状态，不能登录"));
        givenUser(5, "locked", ",\"lockFlag\":\"0\"");
        token("password", "username", "locked", "password", PASSWORD).andExpect(status().reason("用户已处于锁定状态，不能登录"));
    }

    @Test
    void wrongPasswordCountsUpAndTheFifthLocks() throws Exception {
        givenUser(2, "zhangsan", ",\"pwderrtimes\":3");
        // A stored count of 3 plus this failure gives 4; lockFlag stays null.
        token("password", "username", "zhangsan", "password", "wrong")
                .andExpect(status().reason("密码错误。当前密码错误次数是：4,密码错误5次账户将会被锁定"));
        verify(baseUserLoginService, timeout(3000)).updateUserInfo(
                argThat(user -> user.getPwderrtimes() == 4 && user.getLockFlag() == null), eq("Y"));

        // The mock keeps no update, so the count is restubbed by hand; 4 plus this failure reaches
        // 5, which sets lockFlag "0".
        givenUser(2, "zhangsan", ",\"pwderrtimes\":4");
        token("password", "username", "zhangsan", "password", "wrong").andExpect(status().reason("账户已经被锁定，请联系管理人员"));
        verify(baseUserLoginService, timeout(3000)).updateUserInfo(
                argThat(user -> user.getPwderrtimes() == 5 && "0".equals(user.getLockFlag())), eq("Y"));
    }

    @Test
    void clientCredentialsAndRefreshTokenGrants() throws Exception {
        // A client-only token carries no user, so no username field appears.
        token("client_credentials").andExpect(status().isOk())
                .andExpect(jsonPath("$.result.accessToken").isNotEmpty()).andExpect(jsonPath("$.result.username").doesNotExist());

        givenUser(1, "admin", "");
        String body = token("password", "username", "admin", "password", PASSWORD).andReturn().getResponse().getContentAsString();
        String refreshToken = JsonPath.read(body, "$.result.refreshToken");
        // Refreshing issues a new access token while keeping the user.
        token("refresh_token", "refresh_token", refreshToken).andExpect(status().isOk())
                .andExpect(jsonPath("$.result.accessToken").value(org.hamcrest.Matchers.not(JsonPath.<String>read(body, "$.result.accessToken"))))
                .andExpect(jsonPath("$.result.username").value("admin"));
    }

    @Test
    void checkTokenAnswersTheUserOrAnOAuth2Error() throws Exception {
        givenUser(1, "admin", "");
        String token = login("admin");
        // check_token answers with top-level fields, not the result wrapper; role id 1 from the
        // stub appears as ROLE_1.
        mvc.perform(post("/oauth/check_token").header("Authorization", CLIENT).param("token", token))
                .andExpect(jsonPath("$.user_name").value("admin"))
                .andExpect(jsonPath("$.authorities").value(org.hamcrest.Matchers.hasItem("ROLE_1")));
        // An unknown token yields HTTP 400 with OAuth2 error invalid_token.
        mvc.perform(post("/oauth/check_token").header("Authorization", CLIENT).param("token", "bad"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("invalid_token"));
    }
}
