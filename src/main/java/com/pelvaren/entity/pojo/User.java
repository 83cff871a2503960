/*
 * Holds a system user as read from JSON. Field visibility is ANY, so Jackson fills private fields
 * that have no setters, such as username and password. Setters exist only for id, lock flag, error
 * count and last IP. The login tests see the last three change between reading a user and saving
 * it back, and lastIp has no getter.
 */
package com.pelvaren.entity.pojo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * 系统用户
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class User {

    /** 用户ID */
    private Long id;

    /** 用户名 */
    private String username;

    /** 密码 */
    private String password;

    /** 状态：0 禁用 */
    private String statusFlag;

    /** 锁定：0 锁定 */
    private String lockFlag;

    /** 密码错误次数 */
    private Short pwderrtimes;

    /** 最后登录IP */
    private String lastIp;

    /**
     * Organisation and profile fields matching those that ToflyUser carries.
     */
    private Long parentCompanyId;

    private String parentCompanyName;

    private Long companyId;

    private String companyName;

    private Long departmentId;

    /** 用户级别：1 管理员 */
    private String userLevel;

    private String realName;

    private String departmentName;

    private String avatar;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getStatusFlag() {
        return statusFlag;
    }

    public String getLockFlag() {
        return lockFlag;
    }

    public void setLockFlag(String lockFlag) {
        this.lockFlag = lockFlag;
    }

    public Short getPwderrtimes() {
        return pwderrtimes;
    }

    /**
     * The login tests expect 4 after a fourth wrong password, and 5 with lockFlag "0" on the
     * fifth.
     */
    public void setPwderrtimes(Short pwderrtimes) {
        this.pwderrtimes = pwderrtimes;
    }

    public void setLastIp(String lastIp) {
        this.lastIp = lastIp;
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

    public Long getDepartmentId() {
        return departmentId;
    }

    public String getUserLevel() {
        return userLevel;
    }

    public String getRealName() {
        return realName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getAvatar() {
        return avatar;
    }
}
