// Stand-in for the host server's OAuth configuration class (not served by any registry): only the members this project calls.
package com.zallador.is.oauth.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An external authorization server known to the host, by name, with its introspection endpoint. */
public class ExternalAuthServer {

    private static final Map<String, ExternalAuthServer> SERVERS = new ConcurrentHashMap<>();

    /** The registered server of that name, or null. */
    public static ExternalAuthServer getAuthorizationServer(String name) {
        return name == null ? null : SERVERS.get(name);
    }
}
