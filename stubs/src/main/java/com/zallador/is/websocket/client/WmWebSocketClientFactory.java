// Stand-in for the host server's WebSocket API (not served by any registry): only the members this project calls.
package com.zallador.is.websocket.client;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.client.WebSocketClient;

import com.zallador.is.websocket.api.WmWebSocketEndpoint;
import com.zallador.is.websocket.api.WmWebSocketListener;
import com.zallador.is.websocket.api.WmWebSocketSession;

/**
 * Gives a client built on Jetty's WebSocket client. Each connection has its own Jetty client,
 * kept in the session under "$$$WEBSOCKET_CLIENT$$$" so it can be stopped when the connection ends.
 * The connect timeout is "watt.server.websocket.connectTimeoutSeconds" (default 30).
 */
public final class WmWebSocketClientFactory {

    public static final String CLIENT_KEY = "$$$WEBSOCKET_CLIENT$$$";

    private WmWebSocketClientFactory() {
    }

    public static WmWebSocketClient getWmWebSocketClient() {
        return (url, endpoint) -> connect(url, endpoint);
    }

    private static WmWebSocketSession connect(String url, WmWebSocketEndpoint endpoint) throws Exception {
        if (endpoint.getListener() == null) {
            throw new IllegalArgumentException("not a client endpoint");
        }
        WebSocketClient client = new WebSocketClient();
        client.start();
        Adapter adapter = new Adapter(endpoint.getListener(), client);
        try {
            Session s = client.connect(adapter, URI.create(url))
                    .get(Integer.getInteger("watt.server.websocket.connectTimeoutSeconds", 30), TimeUnit.SECONDS);
            return adapter.session(s);
        } catch (Exception e) {
            client.stop();
            throw e;
        }
    }

    private static final class Adapter implements WebSocketListener {
        private final WmWebSocketListener listener;
        private final WebSocketClient client;
        private JettySession session;

        Adapter(WmWebSocketListener listener, WebSocketClient client) {
            this.listener = listener;
            this.client = client;
        }

        synchronized JettySession session(Session s) {
            if (session == null) {
                session = new JettySession(s);
                session.put(CLIENT_KEY, client);
            }
            return session;
        }

        @Override
        public void onWebSocketConnect(Session s) {
            listener.onConnect(session(s));
        }

        @Override
        public void onWebSocketText(String message) {
            listener.onText(session, message);
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len) {
            listener.onBinary(session, payload, offset, len);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            listener.onClose(session, statusCode, reason);
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            listener.onError(session, cause);
        }
    }

    private static final class JettySession implements WmWebSocketSession {
        private final Session session;
        private final Map<String, Object> attributes = new ConcurrentHashMap<>();

        JettySession(Session session) {
            this.session = session;
        }

        @Override
        public Object get(String key) {
            return attributes.get(key);
        }

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                attributes.remove(key);
            } else {
                attributes.put(key, value);
            }
        }

        @Override
        public void sendString(String message) throws IOException {
            session.getRemote().sendString(message);
        }

        @Override
        public void sendBytes(ByteBuffer data) throws IOException {
            session.getRemote().sendBytes(data);
        }

        @Override
        public void close() throws IOException {
            session.close();
        }

        @Override
        public void close(int statusCode, String reason) throws IOException {
            session.close(statusCode, reason);
        }
    }
}
