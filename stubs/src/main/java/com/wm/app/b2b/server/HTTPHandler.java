// Stand-in for the host server's interface (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.io.IOException;

/**
 * Handles the HTTP requests of one URL directive (the first path segment, e.g. "rest").
 */
public interface HTTPHandler {

    /**
     * Handles the request and writes its response; false when it did not handle it.
     */
    boolean process(ProtocolState state) throws IOException, AccessException;
}
