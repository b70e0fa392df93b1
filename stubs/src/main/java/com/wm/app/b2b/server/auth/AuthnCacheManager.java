// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.app.b2b.server.User;

/**
 * The host's cache of successful authentications, by user name, so repeated logins skip the login
 * modules.
 */
public class AuthnCacheManager {

    private static final AuthnCacheManager INSTANCE = new AuthnCacheManager();

    private final Map<String, User> cache = new ConcurrentHashMap<>();

    public static AuthnCacheManager getInstance() {
        return INSTANCE;
    }

    /** Forgets the cached authentication of the user. */
    public void clearCache(String userName) {
        if (userName != null) {
            cache.remove(userName);
        }
    }
}
