/*
 * Holds who a request acts as: a user id, the glob permissions and role names granted to it, and
 * its realm. All four are set once in the constructor and only read afterwards.
 */
package com.ixsadex.apollo.security;

import java.util.List;

public class Subject {

    private final String userId;
    private final List<GlobPermission> permissions;
    private final List<String> roles;
    private final String realm;

    /**
     * The lists are stored as passed, without a copy, so later changes by the caller show through
     * the getters.
     */
    public Subject(String userId, List<GlobPermission> permissions, List<String> roles, String realm) {
        this.userId = userId;
        this.permissions = permissions;
        this.roles = roles;
        this.realm = realm;
    }

    public String getUserId() {
        return userId;
    }

    public List<GlobPermission> getPermissions() {
        return permissions;
    }

    public List<String> getRoles() {
        return roles;
    }

    public String getRealm() {
        return realm;
    }
}
