/*
 * Extends the Spring Security user into a login principal that also carries the person's company,
 * department and profile details. All added fields are final and set once through the constructor,
 * which passes the standard account fields on to the parent; there are no setters. SecurityUtils
 * reads it back from the security context, and the log aspect takes the username from it.
 */
package com.pelvaren.common.oauth.auth;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * 登录用户：在 Spring Security 用户之外携带用户的组织信息，随 token 存入 redis
 */
public class ToflyUser extends User {

    /**
     * The parent class is Serializable, so this version id decides whether previously serialized
     * copies can still be read after the class changes.
     */
    private static final long serialVersionUID = 1L;

    /** 密码错误次数 */
    private final Short pwderrtimes;

    /** 上级公司ID */
    private final Long parentCompanyId;

    /** 上级公司名称 */
    private final String parentCompanyName;

    /** 公司ID */
    private final Long companyId;

    /** 公司名称 */
    private final String companyName;

    /** 用户ID */
    private final Long userid;

    /** 部门ID */
    private final Long departmentId;

    /** 用户级别 */
    private final String userLevel;

    /** 真实姓名 */
    private final String realName;

    /** 部门名称 */
    private final String departmentName;

    /** 头像 */
    private final String avatar;

    /**
     * Arguments come in two groups. First come the eleven organisation and profile values kept
     * here. Then come the username, password, four account-status flags and authorities, which go
     * to User, where Spring Security reads them when checking the account.
     */
    public ToflyUser(Short pwderrtimes, Long parentCompanyId, String parentCompanyName, Long companyId, String companyName,
                     Long userid, Long departmentId, String userLevel, String realName, String departmentName, String avatar,
                     String username, String password, boolean enabled, boolean accountNonExpired,
                     boolean credentialsNonExpired, boolean accountNonLocked,
                     Collection<? extends GrantedAuthority> authorities) {
        super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
        this.pwderrtimes = pwderrtimes;
        this.parentCompanyId = parentCompanyId;
        this.parentCompanyName = parentCompanyName;
        this.companyId = companyId;
        this.companyName = companyName;
        this.userid = userid;
        this.departmentId = departmentId;
        this.userLevel = userLevel;
        this.realName = realName;
        this.departmentName = departmentName;
        this.avatar = avatar;
    }

    public Short getPwderrtimes() {
        return pwderrtimes;
    }

    public Long getParentCompanyId() {
        return parentCompanyId;
    }

    public String getParentCompanyName() {
        return parentCompanyName;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public Long getUserid() {
        return userid;
    }

    public Long getDepartmentId() {
        return departmentId;
    }

    public String getUserLevel() {
        return userLevel;
    }

    public String getRealName() {
        return realName;
    }

    public String getDepartemntName() {
        return departmentName;
    }

    public String getAvatar() {
        return avatar;
    }
}
