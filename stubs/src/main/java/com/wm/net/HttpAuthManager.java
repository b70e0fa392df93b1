// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.net;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Registry of authentication handler factories; the heaviest factory that can process a challenge wins.
 */
public class HttpAuthManager {

    private static final List<AuthenticationHandlerFactory> FACTORIES = new ArrayList<>();

    public static synchronized void registerHandlerFactory(AuthenticationHandlerFactory factory) {
        if (factory != null && !FACTORIES.contains(factory)) {
            FACTORIES.add(factory);
            FACTORIES.sort(Comparator.comparingInt(AuthenticationHandlerFactory::getWeight).reversed());
        }
    }

    public static synchronized void unregisterHandlerFactory(AuthenticationHandlerFactory factory) {
        FACTORIES.remove(factory);
    }

    /** A handler for the challenge, or null when no factory processes it. */
    public static synchronized AuthenticationHandler getHandler(String authHdr) {
        for (AuthenticationHandlerFactory factory : FACTORIES) {
            if (authHdr != null && factory.canProcess(authHdr)) {
                return factory.create();
            }
        }
        return null;
    }
}
