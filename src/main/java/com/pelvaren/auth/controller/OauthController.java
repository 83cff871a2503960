/*
 * Wraps Spring Security OAuth2's TokenEndpoint so that token requests made by GET or POST to
 * /oauth/token return the issued token inside a ResultRespone rather than the raw OAuth2 body. The
 * custom helper copies the token's additional information and adds accessToken, expiresIn and
 * refreshToken. If a "loginLockNew" value is present, it moves that value to a key named by the
 * token. It also puts a time limit on the token's "tofly_oauth:auth:" key and stores the username
 * under that key plus "_2", which TokenController reads in getUserByToken and deletes on logout.
 * Authentication failures become 401 responses.
 */
package com.pelvaren.auth.controller;

import com.pelvaren.common.core.entity.ResultRespone;
import com.pelvaren.common.core.util.StringUtil;
import com.pelvaren.common.log.annotation.ToFlyAppLog;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.endpoint.TokenEndpoint;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/oauth")
@Api(tags = "登陆接口")
public class OauthController {

    private static final Logger log = LoggerFactory.getLogger(OauthController.class);

    @Autowired
    private TokenEndpoint tokenEndpoint;
    @Autowired
    private RedisTemplate redisTemplate;
    @Autowired
    private ValueOperations<String, String> valueOperations;
    /**
     * Time limit in seconds for the auth key: 24 * 60 * 60 = 86400, which is one day. It is passed
     * to expire together with TimeUnit.SECONDS.
     */
    private Long tokenExpireTime = 24 * 60 * 60L;
    private final Long SUCCESS = 1L;

    /**
     * 通过GET方式获取token，并包装为统一返回结构
     */
    @GetMapping("/token")
    public ResultRespone getAccessToken(Principal principal, @ApiParam(hidden = true) @RequestParam Map<String, String> parameters) throws HttpRequestMethodNotSupportedException {
        // TokenEndpoint validates the client and grant parameters and issues the token. Only the
        // response body is kept, so the HTTP status it chose is replaced by whatever
        // ResultRespone.success gives.
        return custom(tokenEndpoint.getAccessToken(principal, parameters).getBody());
    }

    @PostMapping("/token")
    @ApiOperation(value = "使用post方式登陆")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "username", value = "用户名", required = true, dataType = "String"),
            @ApiImplicitParam(name = "password", value = "密码", required = true, dataType = "String")
    })
    public ResultRespone postAccessToken(@ApiParam(hidden = true) Principal principal, @ApiParam(hidden = true) @RequestParam Map<String, String> parameters) throws HttpRequestMethodNotSupportedException {
        return custom(tokenEndpoint.postAccessToken(principal, parameters).getBody());
    }

    @PostMapping("/login")
    @ApiOperation(value = "使用post方式登陆")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "username", value = "用户名", required = true, dataType = "String"),
            @ApiImplicitParam(name = "password", value = "密码", required = true, dataType = "String")
    })
    @ToFlyAppLog(title = "登录", type = "2")
    public ResultRespone login() throws HttpRequestMethodNotSupportedException {
        return null;
    }

    /**
     * 登录失败：把认证异常的提示返回给客户端
     */
    @ExceptionHandler(AuthenticationException.class)
    public void authenticationFailed(AuthenticationException e, HttpServletResponse response) throws IOException {
        // Handles AuthenticationException thrown by any handler in this controller, including the
        // TokenEndpoint calls. It replies 401 with the exception message as the error text.
        response.sendError(HttpStatus.UNAUTHORIZED.value(), e.getMessage());
    }

    private ResultRespone custom(OAuth2AccessToken accessToken) {
        // The cast requires the endpoint to return a DefaultOAuth2AccessToken; any other
        // implementation fails here with ClassCastException.
        DefaultOAuth2AccessToken token = (DefaultOAuth2AccessToken) accessToken;
        // Starts from a copy of the additional information, keeping its order. The entries put
        // next overwrite any same-named keys already there.
        Map<String, Object> data = new LinkedHashMap<>(token.getAdditionalInformation());
        String tokenValue = token.getValue();
        data.put("accessToken", token.getValue());
        data.put("expiresIn", token.getExpiresIn());
        if (token.getRefreshToken() != null) {
            data.put("refreshToken", token.getRefreshToken().getValue());
        }
        // 获取当前登录项目
        String project = valueOperations.get("loginLockNew");
        // 获取当前登录的用户
        String username = (String) data.get("username");
        log.info("当前用户为：{}, 获取project为:{}, token为：{}", username, project, tokenValue);
        // "loginLockNew" is a single shared key. Deleting it means only the first token issued
        // after it was set gets mapped to that project.
        if (!StringUtil.isEmpty(project)) {
            // 删除登录项目标记，并建立token与项目的映射
            valueOperations.getOperations().delete("loginLockNew");
            valueOperations.set(tokenValue, project);
        }
        // 设置token认证信息的过期时间
        String authKey = "tofly_oauth:auth:" + tokenValue;
        // Sets or replaces the time limit on the existing auth key. Redis ignores expire on a key
        // that does not exist.
        redisTemplate.expire(authKey, tokenExpireTime, TimeUnit.SECONDS);
        // 单独存储用户名
        redisTemplate.opsForValue().set(authKey + "_2", username);
        // Remaining seconds on the auth key, for the log. Redis reports -2 when the key is absent.
        Long expire = redisTemplate.opsForValue().getOperations().getExpire(authKey);
        log.info("当前用户为token设置失效时长为：{}", expire);
        return ResultRespone.success(data);
    }

}
