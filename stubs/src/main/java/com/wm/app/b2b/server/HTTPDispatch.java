// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's HTTP dispatcher: the handler of each URL directive (the first path segment).
 */
public class HTTPDispatch {

    private static final Map<String, HTTPHandler> HANDLERS = new ConcurrentHashMap<>();

    /**
     * Registers the handler of the directive, replacing the one it had; returns the previous handler.
     */
    public static HTTPHandler addHandler(String directive, HTTPHandler handler) {
        if (handler == null) {
            return HANDLERS.remove(directive);
        }
        return HANDLERS.put(directive, handler);
    }

    public static HTTPHandler getHandler(String directive) {
        return directive == null ? null : HANDLERS.get(directive);
    }

    /**
     * Hands the request to the handler of its directive; false when no handler is registered.
     */
    public static boolean dispatch(ProtocolState state) throws IOException, AccessException {
        String path = state.getHttpRequestUrl();
        int slash = path.indexOf('/');
        HTTPHandler handler = getHandler(slash < 0 ? path : path.substring(0, slash));
        return handler != null && handler.process(state);
    }
}
