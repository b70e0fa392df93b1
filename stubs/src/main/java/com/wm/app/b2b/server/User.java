// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A user known to the host server, identified by its login name. Group membership is kept by the
 * groups of UserManager (by user name); every user belongs to "Everybody".
 */
public class User {

    private String name;
    private String password;
    private String email;
    private boolean enabled = true;
    private boolean allowDigestAuth;
    private String changeOnLogin;
    private long passwordUpdatedOn;
    private final List<PasswordEntry> passwordHistory = new ArrayList<>();
    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    public User() {
    }

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAllowDigestAuth() {
        return allowDigestAuth;
    }

    public void setAllowDigestAuth(boolean allowDigestAuth) {
        this.allowDigestAuth = allowDigestAuth;
    }

    public String getChangeOnLogin() {
        return changeOnLogin;
    }

    public void setChangeOnLogin(String changeOnLogin) {
        this.changeOnLogin = changeOnLogin;
    }

    /** Records now as the time the password was last changed. */
    public void setPasswordUpdatedOn() {
        this.passwordUpdatedOn = System.currentTimeMillis();
    }

    public void addPasswordInHistory(PasswordEntry entry) {
        if (entry != null) {
            passwordHistory.add(entry);
        }
    }

    public Object getProperty(String key) {
        return key == null ? null : properties.get(key);
    }

    /** Adds this user to the group. */
    public void add(Group group) {
        if (group != null) {
            group.add(this);
        }
    }

    public boolean hasMember(Group group) {
        return group != null && group.hasMember(name);
    }

    /** True when this user belongs to the group of that name. */
    public boolean hasMember(String groupName) {
        return hasMember(UserManager.getGroup(groupName));
    }

    /** The names of the groups this user belongs to. */
    public List<String> membershipNames() {
        return UserManager.groupNamesOf(name);
    }

    public Enumeration<String> membership() {
        return Collections.enumeration(membershipNames());
    }

    public boolean isAdministrator() {
        return "Administrator".equals(name) || hasMember("Administrators");
    }

    @Override
    public String toString() {
        return name;
    }
}
