// Stand-in for the host server's WebSocket API (not served by any registry): only the members this project calls.
package com.zallador.is.websocket.api;

/** The HTTP response to an upgrade request; used to refuse it with a status. */
public interface WmWebSocketUpgradeResponse {

    void setStatusCode(int statusCode);

    void setStatusReason(String reason);

    void setHeader(String name, String value);
}
