/*
 * Manages issued access tokens held in a RedisTokenStore: logout by token value, by user id, or by
 * client id and username, paging through logged-in tokens, and looking up the cached user for a
 * token. Tokens are found by scanning Redis keys that start with "tofly_oauth:access:". The prefix
 * is stripped to get the token value, and the token and its authentication are then loaded through
 * the TokenStore. The logout paths by token and by user id blank the "user_details" cache entry
 * for the user name. removeToken by path also deletes the "_2" username key that OauthController
 * writes at login, and getUserByToken reads that key and then the same cache.
 */
package com.pelvaren.auth.controller;

import com.pelvaren.auth.config.Page;
import com.pelvaren.auth.feign.BaseUserLoginService;
import com.pelvaren.common.core.entity.ResultRespone;
import com.pelvaren.common.core.util.StringUtil;
import com.pelvaren.common.log.annotation.ToFlyAppLog;
import com.pelvaren.common.oauth.auth.ToflyUser;
import com.pelvaren.common.oauth.auth.innerCall;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.data.redis.core.ConvertingCursor;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.redis.RedisTokenStore;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/token")
public class TokenController {
    private static final Logger log = LoggerFactory.getLogger(TokenController.class);
    /**
     * Key prefix scanned to find logged-in tokens. The text after the prefix is the token value
     * passed to the TokenStore.
     */
    private static final String PROJECT_OAUTH_ACCESS = "tofly_oauth:access:";
    private static final String CURRENT = "current";
    private static final String SIZE = "size";

    private final TokenStore tokenStore;

    private final RedisTemplate redisTemplate;

    private final CacheManager cacheManager;

    private final BaseUserLoginService baseUserLoginService;

    public TokenController(final TokenStore tokenStore,
                           final RedisTemplate redisTemplate,
                           final CacheManager cacheManager,
                           final BaseUserLoginService baseUserLoginService) {
        this.tokenStore = tokenStore;
        this.redisTemplate = redisTemplate;
        this.cacheManager = cacheManager;
        this.baseUserLoginService = baseUserLoginService;
    }

    @DeleteMapping("/{token}")
    @ApiOperation(tags = "登陆接口", value = "退出登陆")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "token", value = "token", required = true, dataType = "String")
    })
    @ToFlyAppLog(title = "注销登出")
    public ResultRespone<Boolean> removeToken(@PathVariable("token") String token) {
        // This cast and the one in the other removeToken require the configured TokenStore to be a
        // RedisTokenStore.
        RedisTokenStore redisTokenStore = ((RedisTokenStore) tokenStore);
        OAuth2Authentication authentication = redisTokenStore.readAuthentication(token);
        // An unknown or expired token returns failed before any cache or Redis key is touched.
        if (authentication == null) {
            return ResultRespone.failed();
        }
        // 由token获取用户信息
        String name = authentication.getName();
        // 根据用户名清空缓存
        Cache cache = cacheManager.getCache("user_details");
        // Stores null for the name, so getUserByToken finds no user for it afterwards. Note that
        // getCache returning null would make this line throw.
        cache.put(name, null);
        // The remote update, the deletion of the "_2" key and the token removal all run only when
        // the authentication has a non-empty name.
        if(!StringUtils.isEmpty(name)){
            ResultRespone<Boolean> booleanResultRespone = baseUserLoginService.updateUserOperationTime(name);
            String key = "tofly_oauth:auth:" + token + "_2";
            redisTemplate.delete(key);
            // Removing the token from the store also removes its access key, so it no longer shows
            // up in removeByUserId or getTokenPage scans.
            redisTokenStore.removeAccessToken(token);
            System.out.println(booleanResultRespone.getResult());
        }

        return ResultRespone.success(true);
    }

    @DeleteMapping("/logout")
    @ApiOperation(tags = "登陆接口", value = "退出登陆")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "userId", value = "userId", required = true, dataType = "Long")
    })
    @ToFlyAppLog(title = "注销登出")
    @SneakyThrows
    public ResultRespone<Boolean> removeByUserId(Long userId) {
        // Matches every access-token key, whichever user it belongs to, so each call walks all
        // logged-in tokens.
        ScanOptions options = ScanOptions.scanOptions().match(PROJECT_OAUTH_ACCESS + "*").build();
        RedisSerializer<String> redisSerializer = redisTemplate.getKeySerializer();
        // executeWithStickyConnection keeps one connection for the cursor's lifetime, which SCAN
        // needs because it iterates over many calls. ConvertingCursor turns each raw key into a
        // String with the template's key serializer.
        Cursor cursor = (Cursor) this.redisTemplate.executeWithStickyConnection((redisConnection) -> {
            return new ConvertingCursor<byte[], String>(redisConnection.scan(options), redisSerializer::deserialize);
        });
        assert cursor != null;
        boolean removed = false;
        while (cursor.hasNext()) {
            String msg = cursor.next().toString();
            // For the key "tofly_oauth:access:abc" this yields the token "abc".
            String token = StringUtil.subAfter(msg, PROJECT_OAUTH_ACCESS, true);
            OAuth2AccessToken oAuth2AccessToken = tokenStore.readAccessToken(token);
            OAuth2Authentication oAuth2Auth = oAuth2AccessToken == null ? null : tokenStore.readAuthentication(oAuth2AccessToken);
            // Skips keys whose token or authentication no longer loads.
            if (oAuth2Auth == null) {
                // 登录已过期
                continue;
            }
            Authentication authentication = oAuth2Auth.getUserAuthentication();
            // Only principals of type ToflyUser are compared; client-only or other authentications
            // are skipped.
            if (authentication != null && authentication.getPrincipal() instanceof ToflyUser) {
                ToflyUser user = (ToflyUser) authentication.getPrincipal();
                // userId is dereferenced here, so a request without it throws on the first
                // ToflyUser token it reaches.
                if (user.getUserid().longValue() == userId.longValue()) {

                    Cache cache = cacheManager.getCache("user_details");
                    // 将缓存值置空
                    cache.put(authentication.getName(), null);
                    // The loop keeps going after a match, so every token of that user is removed,
                    // not just the first one.
                    tokenStore.removeAccessToken(oAuth2AccessToken);
                    removed = true;
                }
            }


        }
        // Closing the cursor releases the sticky connection taken at the start of the scan.
        cursor.close();

        // Returns failed when no token matched the user, including when no tokens exist at all.
        return removed ? ResultRespone.success(true) : ResultRespone.failed();
    }

    @innerCall
    @DeleteMapping("/remove")
    public ResultRespone<Boolean> removeToken(@RequestBody Map<String, Object> params) {
        RedisTokenStore redisTokenStore = ((RedisTokenStore) tokenStore);
        // Both body values are cast to String, so a non-string client_id or username throws
        // ClassCastException. A missing key passes null to the lookup.
        Collection<OAuth2AccessToken> oAuth2AccessToken = redisTokenStore.findTokensByClientIdAndUserName((String) params.get("client_id"),
                (String) params.get("username"));
        // An empty collection removes nothing and still returns success(true).
        oAuth2AccessToken.forEach(oAuth -> tokenStore.removeAccessToken(oAuth));
        return ResultRespone.success(true);
    }

    /**
     * 分页查询所有已登录的token，请求体中包含current和size
     *
     * @param params 分页参数
     * @param from   请求来源
     * @return 登录用户分页数据
     */
    @SuppressWarnings("unchecked")
    @PostMapping("/page")
    @ApiOperation(tags = "登陆接口", value = "查询所有登录用户")
    public ResultRespone getTokenPage(@RequestBody Map<String, Object> params, @RequestHeader(required = false) String from) {
        List<Map<String, String>> list = new ArrayList<>();
        // With an Integer argument, isEmpty is true only for null. If either value is missing,
        // both are reset, so {current: 3} becomes page 1 of 20. A non-integer value such as "3"
        // fails at the cast instead.
        if (StringUtils.isEmpty((Integer) params.get(CURRENT)) || StringUtils.isEmpty((Integer) params.get(SIZE))) {
            // 默认分页参数
            params.put(CURRENT, 1);
            params.put(SIZE, 20);
        }
        // 逻辑分页
        List<String> pages = this.findKeysForPage(PROJECT_OAUTH_ACCESS + "*", (Integer) params.get(CURRENT), (Integer) params.get(SIZE));

        pages.forEach(msg -> {
            String token = StringUtil.subAfter(msg, PROJECT_OAUTH_ACCESS, true);
            OAuth2AccessToken oAuth2AccessToken = tokenStore.readAccessToken(token);
            // Stale keys are dropped rather than counted, so a page can hold fewer than size rows.
            if (oAuth2AccessToken == null) {
                return;
            }
            Map<String, String> map = new HashMap<>(8);
            map.put("token_type", oAuth2AccessToken.getTokenType());
            map.put("access_token", oAuth2AccessToken.getValue());
            map.put("expires_in", oAuth2AccessToken.getExpiresIn() + "");
            // The row built above is discarded if the authentication no longer loads.
            OAuth2Authentication oAuth2Auth = tokenStore.readAuthentication(oAuth2AccessToken);
            if (oAuth2Auth == null) {
                // 登录已过期
                return;
            }
            Authentication authentication = oAuth2Auth.getUserAuthentication();
            map.put("client_id", oAuth2Auth.getOAuth2Request().getClientId());
            map.put("grant_type", oAuth2Auth.getOAuth2Request().getGrantType());
            // Only these two authentication types with a ToflyUser principal add username and
            // userid. Any other type, such as a client-only token, gives a row without them.
            if (authentication instanceof UsernamePasswordAuthenticationToken) {
                // 账号密码登录
                UsernamePasswordAuthenticationToken authenticationToken = (UsernamePasswordAuthenticationToken) authentication;
                if (authenticationToken.getPrincipal() instanceof ToflyUser) {
                    ToflyUser user = (ToflyUser) authenticationToken.getPrincipal();
                    map.put("username", user.getUsername() + "");
                    map.put("userid", user.getUserid() + "");
                }
            } else if (authentication instanceof PreAuthenticatedAuthenticationToken) {
                // 无密登录
                PreAuthenticatedAuthenticationToken authenticationToken = (PreAuthenticatedAuthenticationToken) authentication;
                if (authenticationToken.getPrincipal() instanceof ToflyUser) {
                    ToflyUser user = (ToflyUser) authenticationToken.getPrincipal();
                    map.put("username", user.getUsername() + "");
                    map.put("userid", user.getUserid() + "");
                }
            }

            list.add(map);
        });

        Page result = new Page((Integer) params.get(CURRENT), (Integer) params.get(SIZE));
        result.setRecords(list);
        // The total counts every matching key with KEYS, including the stale ones dropped above,
        // so it can exceed the number of rows actually returned across all pages.
        Set<String> keys = this.redisTemplate.keys(PROJECT_OAUTH_ACCESS + "*");
        result.setTotal((long) keys.size());
        return ResultRespone.success(result);
    }


    /**
     * 根据Token获取当前用户信息.
     *
     * @param token Access Token
     * @return 用户信息
     */
    @GetMapping("/getUserByToken/{token}")
    @ApiOperation(tags = "登录接口", value = "根据Token获取当前用户信息")
    public ResultRespone getUserByToken(@PathVariable("token") String token) {
        // The username key that OauthController.custom writes when the token is issued.
        String key = "tofly_oauth:auth:" + token + "_2";
        String username = (String) redisTemplate.opsForValue().get(key);
        ToflyUser toflyUser = null;
        if (!StringUtils.isEmpty(username)) {
            Cache cache = cacheManager.getCache("user_details");
            // Checks the wrapper and its value separately, because logout stores null for the
            // name. When anything is missing, the response is success with a null user.
            if (cache != null && cache.get(username) != null && cache.get(username).get() != null) {
                toflyUser = (ToflyUser) cache.get(username).get();
            }
        }
        return ResultRespone.success(toflyUser);
    }

    /**
     * 取出起始位到结束位之间的数据
     *
     * @param patternKey 匹配规则
     * @param pageNumber 页码
     * @param pageSize   每页条数
     * @return 当前页的key
     */
    @SneakyThrows
    private List<String> findKeysForPage(final String patternKey, final int pageNumber, final int pageSize) {
        // Uses the same sticky SCAN cursor setup as removeByUserId, here with the pattern passed
        // by the caller.
        ScanOptions options = ScanOptions.scanOptions().match(patternKey).build();
        RedisSerializer<String> redisSerializer = this.redisTemplate.getKeySerializer();
        Cursor cursor = (Cursor) this.redisTemplate.executeWithStickyConnection((redisConnection) -> {
            return new ConvertingCursor<byte[], String>(redisConnection.scan(options), redisSerializer::deserialize);
        });
        List<String> result = new ArrayList<>();
        int tmpIndex = 0;
        // Page bounds on the running key count. For page 2 with size 20, startIndex is 20 and end
        // is 40, so keys 20 to 39 are kept. Page 0 or lower gives an end of 0 or less, which
        // returns an empty list.
        int startIndex = (pageNumber - 1) * pageSize;
        int end = pageNumber * pageSize;
        assert cursor != null;
        // Keys before startIndex are read and skipped. The loop stops once tmpIndex reaches end
        // and another key is waiting, so the later keys are never fetched.
        while (cursor.hasNext()) {
            if (tmpIndex >= startIndex && tmpIndex < end) {
                result.add(cursor.next().toString());
                ++tmpIndex;
            } else {
                if (tmpIndex >= end) {
                    break;
                }
                ++tmpIndex;
                cursor.next();
            }
        }
        // Closing the cursor here releases the sticky connection, including when the loop broke
        // early.
        cursor.close();

        return result;
    }

}
