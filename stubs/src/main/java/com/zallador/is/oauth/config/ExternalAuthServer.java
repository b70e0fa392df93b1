// Stand-in for the host server's OAuth configuration class (not served by any registry): only the members this project calls.
package com.zallador.is.oauth.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An external authorization server known to the host, by name, with its introspection endpoint. */
public class ExternalAuthServer {

    private static final Map<String, ExternalAuthServer> SERVERS = new ConcurrentHashMap<>();

    private final String name;
    private final String introspectionEndpoint;
    private final String clientId;
    private final String clientSecret;

    public ExternalAuthServer(String name, String introspectionEndpoint, String clientId, String clientSecret) {
        this.name = name;
        this.introspectionEndpoint = introspectionEndpoint;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public static void register(ExternalAuthServer server) {
        SERVERS.put(server.getName(), server);
    }

    public static void remove(String name) {
        SERVERS.remove(name);
    }

    /** The registered server of that name, or null. */
    public static ExternalAuthServer getAuthorizationServer(String name) {
        return name == null ? null : SERVERS.get(name);
    }

    public String getName() {
        return name;
    }

    public String getIntrospectionEndpoint() {
        return introspectionEndpoint;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
