// Stand-in for the host server's WebSocket API (not served by any registry): only the members this project calls.
package com.zallador.is.websocket.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.zallador.is.websocket.api.WmWebSocketEndpoint;

/** The server endpoints by path, which the host's WebSocket listener serves. */
public final class WmWebSocketEndPointManager {

    private final Map<String, WmWebSocketEndpoint> endpoints = new ConcurrentHashMap<>();

    public void registerServerEndPoint(String path, WmWebSocketEndpoint endpoint) {
        if (!endpoint.isServerEndpoint()) {
            throw new IllegalArgumentException("not a server endpoint: " + path);
        }
        endpoints.put(path, endpoint);
    }

    public void unregisterServerEndPoint(String path) {
        endpoints.remove(path);
    }

    public WmWebSocketEndpoint getServerEndPoint(String path) {
        return endpoints.get(path);
    }
}
