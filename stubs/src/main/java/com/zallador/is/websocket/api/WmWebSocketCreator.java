// Stand-in for the host server's WebSocket API (not served by any registry): only the members this project calls.
package com.zallador.is.websocket.api;

/** Decides on an upgrade request: returns the listener for the new connection, or null to refuse it. */
public interface WmWebSocketCreator {

    WmWebSocketListener create(WmWebSocketSession session, WmWebSocketUpgradeRequest request,
            WmWebSocketUpgradeResponse response);
}
