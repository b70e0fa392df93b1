// Stand-in for the host server's WebSocket API (not served by any registry): only the members this project calls.
package com.zallador.is.websocket.api;

import java.net.URI;
import java.util.List;
import java.util.Map;

/** The HTTP request asking for a WebSocket upgrade. */
public interface WmWebSocketUpgradeRequest {

    URI getRequestURI();

    Map<String, List<String>> getParameterMap();

    Map<String, List<String>> getHeaders();

    String getRemoteAddress();

    String getRemoteHostName();
}
