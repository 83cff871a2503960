/*
 * Bundles a user with role ids and permission strings for JSON transfer; like User it needs no
 * setters, because Jackson reads the private fields directly.
 */
package com.pelvaren.entity.pojo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * 用户信息：用户、角色与权限
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class UserInfo {

    private User sysUser;

    /** 角色ID */
    private Long[] roles;

    /** 权限标识 */
    private String[] permissions;

    public User getSysUser() {
        return sysUser;
    }

    public Long[] getRoles() {
        return roles;
    }

    public String[] getPermissions() {
        return permissions;
    }
}
