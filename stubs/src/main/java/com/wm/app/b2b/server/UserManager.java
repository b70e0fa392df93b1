// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's user registry. The host always has its built-in "Administrator" user.
 */
public class UserManager {

    private static final Map<String, User> USERS = new ConcurrentHashMap<>();

    static {
        USERS.put("Administrator", new User("Administrator"));
    }

    /**
     * Returns the user with this login name, or null when there is none.
     */
    public static User getUser(String name) {
        return name == null ? null : USERS.get(name);
    }
}
