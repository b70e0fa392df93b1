// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session of the host: its id, its user, its timeout and the values kept in it.
 */
public class Session {

    private final String sessionID;
    private final String name;
    private final long timeout;
    private volatile User user;
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Session(String name, long timeout, User user) {
        this.sessionID = UUID.randomUUID().toString().replace("-", "");
        this.name = name;
        this.timeout = timeout;
        this.user = user;
    }

    public String getSessionID() {
        return sessionID;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Object get(String key) {
        return key == null ? null : values.get(key);
    }
}
