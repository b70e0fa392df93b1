// Stand-in for the host server's WebSocket API (not served by any registry): only the members this project calls.
package com.zallador.is.websocket.api;

/** Receives the events of one WebSocket connection. */
public interface WmWebSocketListener {

    void onConnect(WmWebSocketSession session);

    void onText(WmWebSocketSession session, String message);

    void onBinary(WmWebSocketSession session, byte[] payload, int offset, int len);

    void onClose(WmWebSocketSession session, int statusCode, String reason);

    void onError(WmWebSocketSession session, Throwable cause);
}
