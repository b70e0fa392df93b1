// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.ws.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.lang.websvc.WSEndpoint;

/**
 * The host's web service endpoint aliases: provider endpoints by alias and transport type.
 */
public final class WSEndpointManagerFacade {

    private static final Map<String, WSEndpoint> PROVIDER_ENDPOINTS = new ConcurrentHashMap<>();

    private WSEndpointManagerFacade() {
    }

    private static String key(String alias, WSEndpoint.TransportInfo.TransportType type) {
        return type + ":" + alias;
    }

    /** The provider endpoint alias of that transport, or null when there is none. */
    public static WSEndpoint getProviderEndpoint(String alias, WSEndpoint.TransportInfo.TransportType type) {
        return alias == null ? null : PROVIDER_ENDPOINTS.get(key(alias, type));
    }
}
