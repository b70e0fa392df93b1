// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of authentication handler factories.
 */
public class HttpAuthManager {

    private static final List<AuthenticationHandlerFactory> FACTORIES = new ArrayList<>();

    public static synchronized void registerHandlerFactory(AuthenticationHandlerFactory factory) {
        if (factory != null && !FACTORIES.contains(factory)) {
            FACTORIES.add(factory);
        }
    }
}
