// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's live sessions, by id.
 */
public class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /** The session manager of the host (there is one). */
    public static SessionManager create() {
        return INSTANCE;
    }

    void add(Session session) {
        sessions.put(session.getSessionID(), session);
    }

    /** Ends the session. */
    public void killContext(Session session) {
        if (session != null) {
            sessions.remove(session.getSessionID());
        }
    }
}
