// Stand-in for the host server's interface (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import com.wm.util.Values;

/**
 * A listener (port) of the host; its settings ("key", "port", "protocol", "pkg", "enabled", ...).
 */
public interface ServerListenerIf {

    Values getProperties();
}
