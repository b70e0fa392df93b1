// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A user group of the host server; it keeps the login names of its members. "Everybody" holds
 * every user.
 */
public class Group {

    public static final String EVERYBODY = "Everybody";

    private final String name;
    private final Set<String> members = new CopyOnWriteArraySet<>();

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void add(User user) {
        if (user != null && user.getName() != null) {
            members.add(user.getName());
        }
    }

    public void remove(User user) {
        if (user != null && user.getName() != null) {
            members.remove(user.getName());
        }
    }

    public boolean hasMember(String userName) {
        return userName != null && (EVERYBODY.equals(name) || members.contains(userName));
    }

    /** The login names of the members. */
    public List<String> membershipNames() {
        if (EVERYBODY.equals(name)) {
            return UserManager.userNames();
        }
        return new ArrayList<>(members);
    }

    public Enumeration<String> membership() {
        return Collections.enumeration(membershipNames());
    }

    @Override
    public String toString() {
        return name;
    }
}
