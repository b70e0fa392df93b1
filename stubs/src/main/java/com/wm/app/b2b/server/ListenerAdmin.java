// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import com.wm.util.Values;

/**
 * The listeners (ports) of the host, by listener key.
 */
public class ListenerAdmin {

    private static final Map<String, ServerListenerIf> LISTENERS = new ConcurrentSkipListMap<>();

    /** Registers the listener under the "key" of its properties. */
    public static void addListener(ServerListenerIf listener) {
        LISTENERS.put(listener.getProperties().getString("key"), listener);
    }

    /** Registers a plain listener with these properties (which must hold "key"). */
    public static ServerListenerIf addListener(Values properties) {
        ServerListenerIf listener = () -> properties;
        addListener(listener);
        return listener;
    }

    public static ServerListenerIf removeListener(String key) {
        return key == null ? null : LISTENERS.remove(key);
    }

    public static ServerListenerIf getListener(String key) {
        return key == null ? null : LISTENERS.get(key);
    }

    public static ServerListenerIf[] listListeners() {
        return LISTENERS.values().toArray(new ServerListenerIf[0]);
    }
}
