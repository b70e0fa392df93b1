// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the login names of users whose password has expired.
 */
public class PasswordExpiryManager {

    private static final PasswordExpiryManager INSTANCE = new PasswordExpiryManager();

    private final Set<String> expired = ConcurrentHashMap.newKeySet();

    public static PasswordExpiryManager getInstance() {
        return INSTANCE;
    }

    public void removeUserFromExpiredList(String userName) {
        if (userName != null) {
            expired.remove(userName);
        }
    }
}
