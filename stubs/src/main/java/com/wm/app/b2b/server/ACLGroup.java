// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An access control list of the host: the names of the groups it allows and of those it denies.
 */
public class ACLGroup {

    private final String name;
    private final Set<String> allowed = new CopyOnWriteArraySet<>();
    private final Set<String> denied = new CopyOnWriteArraySet<>();

    public ACLGroup(String name, Group[] allow, Group[] deny) {
        this.name = name;
        addAll(allowed, allow);
        addAll(denied, deny);
    }

    private static void addAll(Set<String> names, Group[] groups) {
        if (groups != null) {
            for (Group group : groups) {
                if (group != null) {
                    names.add(group.getName());
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    /** The names of the allowed groups. */
    public Enumeration<String> getAllowList() {
        return Collections.enumeration(allowed);
    }

    public void addAllow(Group group) {
        if (group != null) {
            denied.remove(group.getName());
            allowed.add(group.getName());
        }
    }

    public boolean allows(Group group) {
        return group != null && allowed.contains(group.getName());
    }

    /** Drops the named group from the allow and deny lists. */
    public void remove(String groupName) {
        allowed.remove(groupName);
        denied.remove(groupName);
    }

    /**
     * True when the user is in an allowed group and in no denied group.
     */
    public boolean allows(User user) {
        if (user == null) {
            return false;
        }
        for (String group : denied) {
            if (user.hasMember(group)) {
                return false;
            }
        }
        for (String group : allowed) {
            if (user.hasMember(group)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
