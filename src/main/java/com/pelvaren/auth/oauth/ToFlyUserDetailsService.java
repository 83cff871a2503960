/*
 * Loads a login user for Spring Security. It keeps the result in the "user_details" cache, keyed
 * by username. On a cache miss it asks BaseUserService for the user, its roles and its
 * permissions. getUserDetails then rejects missing, disabled or locked users and turns the data
 * into a ToflyUser with its authorities. ToflyAuthenticationProvider reads that same cache entry
 * right after this call, and it clears the entry by storing null.
 */
package com.pelvaren.auth.oauth;

import com.pelvaren.auth.feign.BaseUserService;
import com.pelvaren.common.core.entity.ResultRespone;
import com.pelvaren.common.oauth.auth.ToflyUser;
import com.pelvaren.entity.pojo.User;
import com.pelvaren.entity.pojo.UserInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * 登录校验获取用户的
 */
@Service
public class ToFlyUserDetailsService implements UserDetailsService {

    private final static Logger log = LoggerFactory.getLogger(ToFlyUserDetailsService.class);

    /**
     * Supplies the "user_details" cache, which ToflyAuthenticationProvider also reads and
     * overwrites.
     */
    private final CacheManager cacheManager;

    private final BaseUserService baseUserService;

    @SneakyThrows
    @Override
    public UserDetails loadUserByUsername(String username) {
        try {
            Cache cache = cacheManager.getCache("user_details");
            // A cached null counts as a miss. The provider stores null to force a fresh lookup
            // after a failed or locked login.
            if (cache == null || cache.get(username) == null || cache.get(username).get() == null) {
                log.info("当前登录用户 ========================> username:{}", username);
                // "Y" goes out as the from header of the remote request.
                ResultRespone<UserInfo> result = baseUserService.getInfo(username, "Y");
                UserDetails userDetails = getUserDetails(result, username);
                cache.put(username, userDetails);
                return userDetails;
            } else {
                // Only ToflyUser instances built by getUserDetails, or by the provider, are put
                // under this key, so the cast holds.
                return (ToflyUser) cache.get(username).get();
            }
        } catch (Throwable e) {
            // @SneakyThrows lets the caught Throwable be rethrown unchanged without declaring it.
            throw e;
        }
    }

    /**
     * 构建 UserDetails
     *
     * @param result 用户信息
     * @return
     */
    private UserDetails getUserDetails(ResultRespone<UserInfo> result, String username) {
        // A null response also covers the fallback case where the remote service failed.
        if (result == null || result.getResult() == null) {
            throw new UsernameNotFoundException(username + "用户或者密码错误");
        }
        UserInfo userInfo = result.getResult();
        User user = userInfo.getSysUser();
        // The flags are checked in order: a disabled user is reported before a locked one.
        if ("0".equals(user.getStatusFlag())) {
            throw new UserCheckAuthenticationException("用户已处于禁用状态，不能登录");
        }
        if ("0".equals(user.getLockFlag())) {
            throw new UserCheckAuthenticationException("用户已处于锁定状态，不能登录");
        }
        Set<String> dbauthSet = new HashSet<>();
        Long[] roles = userInfo.getRoles();
        // Example: roles [3, 7] and permissions ["p1"] give authorities ROLE_3, ROLE_7 and p1. A
        // user with no roles gets one authority equal to their username. The HashSet drops
        // duplicates.
        if (roles != null && roles.length > 0) {
            // 获取角色
            Arrays.stream(roles).forEach(role -> dbauthSet.add("ROLE_" + role));
            // 获取资源
            dbauthSet.addAll(Arrays.asList(userInfo.getPermissions()));
        } else {
            //没有角色权限的就用个人权限
            dbauthSet.add(userInfo.getSysUser().getUsername());
        }
        Collection<? extends GrantedAuthority> authorities
                = AuthorityUtils.createAuthorityList(dbauthSet.toArray(new String[0]));
        // The account is marked non-locked when lockFlag is not "0". Locked users were already
        // rejected above, so this is true here.
        return new ToflyUser(user.getPwderrtimes(), user.getParentCompanyId(), user.getParentCompanyName(), user.getCompanyId()
                , user.getCompanyName(), user.getId(), user.getDepartmentId(), user.getUserLevel(), user.getRealName(),
                user.getDepartmentName(), user.getAvatar(), user.getUsername(), user.getPassword(),
                !"0".equals(user.getLockFlag()), true, true, true, authorities);
    }

    /**
     * 构造验证异常
     */
    class UserCheckAuthenticationException extends AuthenticationException {

        public UserCheckAuthenticationException(String msg, Throwable t) {
            super(msg, t);
        }

        public UserCheckAuthenticationException(String msg) {
            super(msg);
        }
    }

    /**
     * Both dependencies are injected through this constructor.
     */
    public ToFlyUserDetailsService(CacheManager cacheManager, BaseUserService baseUserService) {
        this.cacheManager = cacheManager;
        this.baseUserService = baseUserService;
    }
}
