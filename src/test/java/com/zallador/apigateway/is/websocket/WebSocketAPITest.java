/*
 * Checks a websocket API end to end without a real client connection. A Jetty server on a free
 * local port answers each text frame by prefixing it with "native:". The test creates a websocket
 * API through REST with that server as its native URI, activates it, and looks up the API's alias
 * path. It then hands a Client object to the host's endpoint manager and pushes text frames
 * through the returned listener. The answers must arrive in the Client's queue in order. After
 * deactivation and deletion, the same path is refused with 404.
 */
package com.zallador.apigateway.is.websocket;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.core.manager.URLAliasesManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.is.websocket.api.WmWebSocketListener;
import com.zallador.is.websocket.api.WmWebSocketSession;
import com.zallador.is.websocket.api.WmWebSocketUpgradeRequest;
import com.zallador.is.websocket.api.WmWebSocketUpgradeResponse;
import com.zallador.is.websocket.common.WmWebSocketEndPointManager;
import com.zallador.is.websocket.common.WmWebSocketFactory;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * A websocket API created and activated through REST: a client the host hands to the API's endpoint reaches the
 * native websocket server, and the native answers come back to the client.
 */
class WebSocketAPITest {

    /**
     * Shared by all tests and stopped once after them; its port is only known after start.
     */
    private static Server nativeServer;

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
        // Port 0 lets the system pick a free port, which the test reads back from getURI.
        nativeServer = new Server(new InetSocketAddress("127.0.0.1", 0));
        nativeServer.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                // A fresh adapter is created for each upgrade, so each connection the gateway
                // opens gets its own echo endpoint.
                factory.setCreator((req, resp) -> new WebSocketAdapter() {
                    @Override
                    public void onWebSocketText(String message) {
                        // The send is asynchronous, so the reply can reach the gateway on a Jetty
                        // thread after this method returns.
                        getRemote().sendStringByFuture("native:" + message);
                    }
                });
            }
        });
        nativeServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        nativeServer.stop();
    }

    @Test
    void clientMessagesReachTheNativeServerAndTheAnswersComeBack() throws Exception {
        // The "/echo" path has no special handler; the creator above accepts any path.
        String nativeUrl = "ws://127.0.0.1:" + nativeServer.getURI().getPort() + "/echo";
        // A random eight-character suffix keeps the API name unique, so a leftover API from an
        // earlier run does not clash.
        String name = "i24ws" + UUID.randomUUID().toString().substring(0, 8);
        IData created = RestCalls.call(ResourceType.API, "POST", null, null, "apiName", name,
                "apiDefinition", doc("type", "websocket", "nativeUri", new String[] {nativeUrl}));
        // The id sits at apiResponse/api/id in the created API's answer.
        String id = value(created, "apiResponse", "api", "id");
        // The endpoint is only served once the API is active; the alias lookup and accept below
        // rely on this.
        RestCalls.call(ResourceType.API, "PUT", id, "activate");
        URLAliasesManager aliases = BeanConfigUtil.getInstance().getBean("urlAliasesManager");
        // Takes the first alias id of the API and makes it an absolute path, which is what accept
        // matches.
        String path = "/" + aliases.getUrlAliasIdsForApi(id).iterator().next();
        Client client = new Client(path);
        WmWebSocketEndPointManager host = WmWebSocketFactory.getWebSocketEndPointManager();
        // The same Client plays the session, the upgrade request and the upgrade response, so
        // whatever the host writes to any of them lands on this one object.
        WmWebSocketListener listener = host.accept(path, client, client, client);
        try {
            listener.onText(client, "one");
            listener.onText(client, "two");
            // poll returns null after ten seconds, so a lost answer fails the assertion instead of
            // hanging; the two answers must keep their order.
            assertEquals("native:one", client.received.poll(10, TimeUnit.SECONDS));
            assertEquals("native:two", client.received.poll(10, TimeUnit.SECONDS));
            // 1000 is the normal closure code of the websocket protocol.
            listener.onClose(client, 1000, "done");
        } finally {
            // Deactivating before deleting, in finally, removes the API even if an assertion above
            // failed.
            RestCalls.call(ResourceType.API, "PUT", id, "deactivate");
            RestCalls.call(ResourceType.API, "DELETE", id, null);
        }
        // A deactivated API's endpoint is no longer served.
        assertNull(host.accept(path, client, client, client));
        // The refused upgrade reports its status through setStatusCode, which Client stores.
        assertEquals(404, client.status);
    }

    @Test
    void websocketApiWithoutNativeUrlIsRefused() {
        // A websocket definition with no nativeUri is rejected when the API is created.
        assertThrows(BadRequestException.class, () -> RestCalls.call(ResourceType.API, "POST", null, null,
                "apiName", "i24wsNone", "apiDefinition", doc("type", "websocket")));
    }

    /** The client's connection as the host holds it: what the gateway sends it is queued. */
    private static final class Client
            implements WmWebSocketSession, WmWebSocketUpgradeRequest, WmWebSocketUpgradeResponse {
        /**
         * The gateway writes here through sendString while the test thread blocks on poll, so a
         * blocking, thread-safe queue is used.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * Session attributes that the host stores through put and reads through get; a concurrent
         * map because the host may use them from other threads.
         */
        final Map<String, Object> attributes = new ConcurrentHashMap<>();
        final String path;
        /**
         * Stays 0 until the host sets a status on the upgrade response.
         */
        int status;

        Client(String path) {
            this.path = path;
        }

        public Object get(String key) {
            return attributes.get(key);
        }

        public void put(String key, Object value) {
            attributes.put(key, value);
        }

        public void sendString(String message) {
            received.add(message);
        }

        /**
         * Binary frames and closes are dropped; the tests only send and check text.
         */
        public void sendBytes(ByteBuffer data) {
        }

        public void close() {
        }

        public void close(int statusCode, String reason) {
        }

        public URI getRequestURI() {
            // Builds the request URI from a fixed local host and port plus the alias path, so the
            // path is the only part that varies.
            return URI.create("ws://127.0.0.1:5555" + path);
        }

        public Map<String, List<String>> getParameterMap() {
            return Map.of();
        }

        public Map<String, List<String>> getHeaders() {
            return Map.of();
        }

        public String getRemoteAddress() {
            return "127.0.0.1";
        }

        public String getRemoteHostName() {
            return "localhost";
        }

        public void setStatusCode(int statusCode) {
            status = statusCode;
        }

        public void setStatusReason(String reason) {
        }

        public void setHeader(String name, String value) {
        }
    }
}
