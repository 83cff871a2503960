/*
 * Checks a username and password at login. It loads the user through the UserDetailsService, which
 * fills the "user_details" cache. It RSA-decrypts the submitted password and compares it with the
 * stored BCrypt hash. The cached ToflyUser's error counter enforces a lockout after five failures.
 * Every decided attempt publishes a UserLoginEvent carrying a partial User, which
 * UserLoginListener sends to the base service.
 */
package com.pelvaren.auth.oauth;

import com.pelvaren.auth.util.RSAUtils;
import com.pelvaren.common.core.util.IpUtil;
import com.pelvaren.common.core.util.SpringContextHolder;
import com.pelvaren.common.core.util.StringUtil;
import com.pelvaren.common.oauth.auth.ToflyUser;
import com.pelvaren.entity.pojo.User;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 身份验证
 */
@Component
public class ToflyAuthenticationProvider implements AuthenticationProvider {


    private final static Logger log = LoggerFactory.getLogger(ToflyAuthenticationProvider.class);

    /**
     * This service must leave the loaded ToflyUser in the "user_details" cache, as
     * ToFlyUserDetailsService does, because authenticate reads it back from there.
     */
    private final UserDetailsService userDetailService;

    private final CacheManager cacheManager;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        log.info("身份认证开始");
        String username = authentication.getName();//账号
        if (StringUtil.isEmpty(username)) {
            throw new MyAuthenticationException("用户名不能为空");
        }
        String password = (String) authentication.getCredentials();//密码
        if(StringUtil.isEmpty(password)){
            throw new MyAuthenticationException("密码不能为空");
        }
        // The user is loaded before the password is decrypted, so an unknown, disabled or locked
        // user fails first. This call also fills the cache entry used below.
        UserDetails userDetails = userDetailService.loadUserByUsername(username);
        // This needs a bound servlet request; outside one, requireNonNull throws.
        HttpServletRequest request = ((ServletRequestAttributes) Objects.requireNonNull(RequestContextHolder.getRequestAttributes())).getRequest();
        log.info("ip:{}", IpUtil.getIpAddr(request));

        //解密前端传过来的密码
        try {
            password = RSAUtils.priKeyDecryption(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The check is repeated because the decrypted value can itself be empty.
        if(StringUtil.isEmpty(password)){
            throw new MyAuthenticationException("密码不能为空");
        }

        BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

        // "{bcrypt}" is prepended to the plain text, so a match needs a stored hash made from that
        // same prefixed string.
        boolean psflag = passwordEncoder.matches("{bcrypt}" + password, userDetails.getPassword());


        ToflyUser toflyUser = null;
        Cache cache = cacheManager.getCache("user_details");
        // The cache entry stored by loadUserByUsername supplies the current error count and user
        // level.
        if (cache != null && cache.get(username) != null && cache.get(username).get() != null) {
            toflyUser = (ToflyUser) cache.get(username).get();
        }
        // Carries only the id and the fields being changed, for the remote update.
        User sysUser=new User();
        sysUser.setId(toflyUser.getUserid());

        Short pwdt = toflyUser.getPwderrtimes();
        // A missing counter is treated as zero.
        if (pwdt==null){
            pwdt=(short)0;
        }
        // Level "1" users are never locked out here. Example: count 5 at level "2" clears the
        // cache entry and rejects the login even when the password matches.
        if (pwdt>=5&&!"1".equals(toflyUser.getUserLevel())){
            cache.put(username, null);
            throw new MyAuthenticationException("账户已经被锁定，请联系管理人员");
        }

        // On success the counter is reset and the client IP is recorded through the event.
        if (psflag) {
            sysUser.setPwderrtimes((short)0);
            sysUser.setLastIp(IpUtil.getIpAddr(request));
            SpringContextHolder.publishEvent(new UserLoginEvent(sysUser));
            // The cached copy is rebuilt with counter 0 and marked non-locked, so the next lockout
            // check reads zero.
            if (pwdt!=0){
                toflyUser=new ToflyUser((short)0, toflyUser.getParentCompanyId(),
                        toflyUser.getParentCompanyName(), toflyUser.getCompanyId(), toflyUser.getCompanyName(),
                        toflyUser.getUserid(), toflyUser.getDepartmentId(), toflyUser.getUserLevel(), toflyUser.getRealName(),
                        toflyUser.getDepartemntName(), toflyUser.getAvatar(), toflyUser.getUsername(), toflyUser.getPassword(),
                        true, true, true, true, toflyUser.getAuthorities());
                cache.put(username, toflyUser);
            }
            //返回 Authentication
            return new UsernamePasswordAuthenticationToken(userDetails, password, userDetails.getAuthorities());
        } else {
            //账号输错的次数+1
            sysUser.setPwderrtimes((short) (pwdt+1));

            //错误已经第5次，则锁定
            if ((pwdt + 1) >= 5) {
                // "0" is the locked value that ToFlyUserDetailsService rejects on later logins.
                sysUser.setLockFlag("0");
            }
            SpringContextHolder.publishEvent(new UserLoginEvent(sysUser));
            // Clearing the entry makes the next attempt reload the user and its updated counter.
            cache.put(username, null);

            // Example: a stored count of 2 gives the message with count 3. A stored count of 4
            // reaches 5 and gives the locked message.
            String message=pwdt+1<5?"密码错误。当前密码错误次数是："+(pwdt + 1)+",密码错误5次账户将会被锁定"
                    :"账户已经被锁定，请联系管理人员";

            throw new MyAuthenticationException(message);
        }
    }

    @Override
    public boolean supports(Class<?> aClass) {
        // Returning true offers every authentication token type to this provider.
        return true;
    }


    /**
     * Carries the user-facing message for empty input, lockout and wrong password.
     */
    class MyAuthenticationException extends AuthenticationException {

        public MyAuthenticationException(String msg, Throwable t) {
            super(msg, t);
        }

        public MyAuthenticationException(String msg) {
            super(msg);
        }
    }

    public ToflyAuthenticationProvider(UserDetailsService userDetailService, CacheManager cacheManager) {
        this.userDetailService = userDetailService;
        this.cacheManager = cacheManager;
    }

}
