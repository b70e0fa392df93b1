// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.util.Collections;
import java.util.Map;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The host's access control lists, kept in memory, and the ACLs assigned to services and folders
 * (execute, browse, read, write). The host starts with its built-in ACLs.
 */
public class ACLManager {

    private static final Map<String, ACLGroup> ACLS = new ConcurrentSkipListMap<>();
    private static final Map<String, String> EXECUTE_ACLS = new ConcurrentHashMap<>();
    private static final Map<String, String> BROWSE_ACLS = new ConcurrentHashMap<>();
    private static final Map<String, String> READ_ACLS = new ConcurrentHashMap<>();
    private static final Map<String, String> WRITE_ACLS = new ConcurrentHashMap<>();

    static {
        addGroup("Administrators", new Group[] {UserManager.getGroup("Administrators")}, null);
        addGroup("Developers", new Group[] {UserManager.getGroup("Administrators"), UserManager.getGroup("Developers")}, null);
        addGroup("Default", new Group[] {UserManager.getGroup(Group.EVERYBODY)}, null);
        addGroup("Anonymous", new Group[] {UserManager.getGroup("Anonymous")}, null);
    }

    public static ACLGroup getGroup(String name) {
        return name == null ? null : ACLS.get(name);
    }

    /** Adds (or replaces) the ACL of that name. */
    public static ACLGroup addGroup(String name, Group[] allow, Group[] deny) {
        ACLGroup acl = new ACLGroup(name, allow, deny);
        ACLS.put(name, acl);
        return acl;
    }

    public static void addGroup(ACLGroup acl) {
        if (acl != null) {
            ACLS.put(acl.getName(), acl);
        }
    }

    public static boolean deleteGroup(String name) {
        return name != null && ACLS.remove(name) != null;
    }

    public static Enumeration<String> groupKeys() {
        return Collections.enumeration(ACLS.keySet());
    }

    /** True when the named ACL exists and allows the user. */
    public static boolean allow(String aclName, User user) {
        return allow(getGroup(aclName), user);
    }

    public static boolean allow(ACLGroup acl, User user) {
        return acl != null && acl.allows(user);
    }

    public static void setAclGroup(String target, String aclName) {
        assign(EXECUTE_ACLS, target, aclName);
    }

    public static void setBrowseAclGroup(String target, String aclName) {
        assign(BROWSE_ACLS, target, aclName);
    }

    public static void setReadAclGroup(String target, String aclName) {
        assign(READ_ACLS, target, aclName);
    }

    public static void setWriteAclGroup(String target, String aclName) {
        assign(WRITE_ACLS, target, aclName);
    }

    private static void assign(Map<String, String> map, String target, String aclName) {
        if (target == null) {
            return;
        }
        if (aclName == null) {
            map.remove(target);
        } else {
            map.put(target, aclName);
        }
    }

    /** Commits the ACLs; they live in memory here, so this always succeeds. */
    public static boolean save() {
        return true;
    }
}
