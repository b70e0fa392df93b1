// Stand-in for the host server's WebSocket API (not served by any registry): only the members this project calls.
package com.zallador.is.websocket.client;

import com.zallador.is.websocket.api.WmWebSocketEndpoint;
import com.zallador.is.websocket.api.WmWebSocketSession;

/** Opens client WebSocket connections; the endpoint's listener gets the connection's events. */
public interface WmWebSocketClient {

    WmWebSocketSession connect(String url, WmWebSocketEndpoint endpoint) throws Exception;
}
