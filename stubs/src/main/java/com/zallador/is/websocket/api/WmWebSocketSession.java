// Stand-in for the host server's WebSocket API (not served by any registry): only the members this project calls.
package com.zallador.is.websocket.api;

import java.io.IOException;
import java.nio.ByteBuffer;

/** One open WebSocket connection, with attributes. */
public interface WmWebSocketSession {

    Object get(String key);

    void put(String key, Object value);

    void sendString(String message) throws IOException;

    void sendBytes(ByteBuffer data) throws IOException;

    void close() throws IOException;

    void close(int statusCode, String reason) throws IOException;
}
