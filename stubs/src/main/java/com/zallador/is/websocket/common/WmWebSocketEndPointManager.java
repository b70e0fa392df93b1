// Stand-in for the host server's WebSocket API (not served by any registry): only the members this project calls.
package com.zallador.is.websocket.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.zallador.is.websocket.api.WmWebSocketEndpoint;
import com.zallador.is.websocket.api.WmWebSocketListener;
import com.zallador.is.websocket.api.WmWebSocketSession;
import com.zallador.is.websocket.api.WmWebSocketUpgradeRequest;
import com.zallador.is.websocket.api.WmWebSocketUpgradeResponse;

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

    /**
     * Hands a client's connection, upgraded at the path, to the server endpoint registered there, as the
     * host's WebSocket listener does: the endpoint's creator gives the connection's listener (or null to
     * refuse it; a path with no endpoint is answered 404), which is told of the connection. The host then
     * passes the client's messages to that listener.
     */
    public WmWebSocketListener accept(String path, WmWebSocketSession session, WmWebSocketUpgradeRequest request,
            WmWebSocketUpgradeResponse response) {
        WmWebSocketEndpoint endpoint = endpoints.get(path);
        if (endpoint == null) {
            response.setStatusCode(404);
            return null;
        }
        WmWebSocketListener listener = endpoint.getCreator().create(session, request, response);
        if (listener != null) {
            listener.onConnect(session);
        }
        return listener;
    }
}
