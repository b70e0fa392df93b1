// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import com.wm.util.Values;

/**
 * Access settings of the host's ports: each listener's properties hold its access "type" ("include":
 * everything is allowed except the listed "nodes"; "exclude": only the listed "nodes" are allowed).
 */
public class PortManager {

    /** The properties of the listener with that key, or null. */
    public static Values getPort(String listenerKey) {
        ServerListenerIf listener = ListenerAdmin.getListener(listenerKey);
        return listener == null ? null : listener.getProperties();
    }

    /** The access type of the port: "include" unless its properties say otherwise. */
    public static String getType(String listenerKey) {
        Values port = getPort(listenerKey);
        String type = port == null ? null : port.getString("type");
        return type == null ? "include" : type;
    }
}
