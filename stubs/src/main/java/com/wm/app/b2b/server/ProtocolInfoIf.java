// Stand-in for the host server's interface (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

/**
 * What the host knows about the protocol a request came in on, by property name (e.g. "transport").
 */
public interface ProtocolInfoIf {

    Object getProtocolProperty(String name);
}
