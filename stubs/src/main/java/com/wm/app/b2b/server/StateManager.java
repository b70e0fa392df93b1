// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

/**
 * Creates host sessions.
 */
public class StateManager {

    /**
     * A new live session for the user, ending after timeout milliseconds without use.
     */
    public static Session createContext(long timeout, String name, User user) {
        Session session = new Session(name, timeout, user);
        SessionManager.create().add(session);
        return session;
    }
}
