/*
 * Runs both ends of the link between nodes. start opens an HTTP or HTTPS listener whose handler
 * picks the receiver registered for the "type" query parameter. It then runs read, write or delete
 * on that receiver with the JSON body, while "ping" answers with this node's heartbeat vector.
 * call and ping are the client side: they post JSON to another node's listener through post, which
 * turns 204 and 404 into no result. The SSL context is built once from the TLS settings and is
 * shared by the listener and the client. Receivers and the gossip vector are read on each request,
 * so register and setGossipVector take effect on the next call.
 */
package com.zallador.pg.warps.grpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.warps.DataWarpReceiver;
import com.zallador.pg.warps.grpc.tls.RemotePortTLSConfig;

/**
 * The link between the data warps of the data centers: a listener on this node's data warp port that
 * serves the data kept here, and a client that calls the listeners of the other nodes. Calls are
 * "POST /dataspace/{operation}?type=TYPE&amp;key=KEY" with the value as JSON; "POST /dataspace/ping"
 * exchanges the heartbeat (gossip) vectors. With TLS settings, both ends use TLS and the listener
 * requires the client's certificate.
 */
public class GRPCDataWarp {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(GRPCDataWarp.class,
            ILoggerProvider.LoggingFacility.DATASPACE);

    private static final String CONTEXT = "/dataspace";

    /**
     * Used as both the connect timeout and the read timeout of every outgoing call, so one call
     * can take up to about 20 seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final RemotePortConfig listener;

    private final RemotePortTLSConfig tlsConfig;

    /**
     * Unknown JSON properties are skipped rather than failing, so a value with extra fields can
     * still be read.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Keyed by the type's name, the same string clients send as the "type" parameter. Registering
     * a second receiver of the same type replaces the first.
     */
    private final Map<String, DataWarpReceiver> receivers = new ConcurrentHashMap<String, DataWarpReceiver>();

    /**
     * Volatile because setGossipVector replaces the whole map while handler threads and ping read
     * it.
     */
    private volatile Map<String, Long> gossipVector = new ConcurrentHashMap<String, Long>();

    private HttpServer server;

    private ExecutorService executor;

    private SSLContext sslContext;

    public GRPCDataWarp(RemotePortConfig listener, RemotePortTLSConfig tlsConfig) {
        this.listener = listener;
        this.tlsConfig = tlsConfig;
    }

    public RemotePortConfig getListener() {
        return listener;
    }

    public void register(DataWarpReceiver receiver) {
        receivers.put(receiver.getType().name(), receiver);
    }

    /** The heartbeat vector this node answers pings with. */
    public void setGossipVector(Map<String, Long> gossipVector) {
        this.gossipVector = gossipVector;
    }

    public synchronized boolean isStarted() {
        return server != null;
    }

    /**
     * Starts the listener on the port of the listener settings (on all interfaces: the host of the settings is the address the other nodes call).
     */
    public synchronized void start() throws Exception {
        // Does nothing when the listener is already running or no positive port is set, so a
        // second start is a no-op.
        if (server != null || listener == null || listener.getPort() <= 0) {
            return;
        }
        // Built from the port alone, so the listener binds to the wildcard address.
        InetSocketAddress address = new InetSocketAddress(listener.getPort());
        if (tlsConfig != null) {
            // The context made here is also the one post uses for outgoing calls.
            sslContext = tlsConfig.createSSLContext();
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
                @Override
                public void configure(HttpsParameters params) {
                    // For each connection, takes the context's default parameters and requires a
                    // client certificate, so a client without one fails the handshake.
                    SSLParameters sslParams = getSSLContext().getDefaultSSLParameters();
                    sslParams.setNeedClientAuth(true);
                    params.setSSLParameters(sslParams);
                }
            });
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        // Every path under /dataspace goes to handle, and the last path segment names the
        // operation.
        server.createContext(CONTEXT, this::handle);
        // Four threads serve requests, so receivers may be called from several threads at once.
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        LOG_RES.logger().debugString(() -> "Data warp listening on port " + listener.getPort());
    }

    public synchronized void stop() {
        if (server != null) {
            // stop(0) does not wait for exchanges in progress, and the executor is then shut down
            // with interrupts. Both fields are cleared so start can run again.
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Only POST is served; any other method gets 405 with no body.
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                respond(exchange, 405, null);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            // Takes the text after the last slash. For example, "/dataspace/write" gives "write",
            // and "/dataspace" alone gives "dataspace", which falls to a 404 below.
            String operation = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            // The body is read before the ping check. For a ping it is not used, and the reply is
            // this node's own vector.
            byte[] body = readAll(exchange.getRequestBody());
            if ("ping".equals(operation)) {
                respond(exchange, 200, mapper.writeValueAsBytes(gossipVector));
                return;
            }
            // String.valueOf turns a missing type into the string "null". Either an unknown type
            // or a missing key answers 404.
            DataWarpReceiver receiver = receivers.get(String.valueOf(query.get("type")));
            String key = query.get("key");
            if (receiver == null || key == null) {
                respond(exchange, 404, null);
                return;
            }
            // An empty body gives a null value, which for delete means the whole entry.
            Object value = body.length == 0 ? null : mapper.readValue(body, receiver.getValueClass());
            Object result;
            if ("read".equals(operation)) {
                result = receiver.read(key);
            } else if ("write".equals(operation)) {
                result = receiver.write(key, value);
            } else if ("delete".equals(operation)) {
                result = receiver.delete(key, value);
            } else {
                respond(exchange, 404, null);
                return;
            }
            // A null result becomes 204 with no body, and the client's post turns that back into
            // null.
            respond(exchange, result == null ? 204 : 200, result == null ? null : mapper.writeValueAsBytes(result));
        } catch (Exception e) {
            LOG_RES.logger().debugStackTrace("Data warp request failed", e);
            respond(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null) {
            // A length of -1 tells HttpExchange that no body follows.
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Runs an operation on the data of a type kept by another node.
     *
     * @return the result read as resultClass, null when the node has none
     */
    public Object call(RemotePortConfig node, String operation, CacheableType type, String key, Object value,
            Class<?> resultClass) throws Exception {
        // Type and key are URL-encoded; for example, the key "a b&c" is sent as "a+b%26c", and
        // parseQuery on the far node decodes it back.
        String url = baseUrl(node) + "/" + operation + "?type=" + URLEncoder.encode(type.name(), "UTF-8") + "&key="
                + URLEncoder.encode(key, "UTF-8");
        // A null value is posted as an empty body, which the handler reads as null.
        byte[] response = post(url, value == null ? new byte[0] : mapper.writeValueAsBytes(value));
        // A null response (204 or 404) or an empty 200 body gives null without parsing.
        return response == null || response.length == 0 ? null : mapper.readValue(response, resultClass);
    }

    /**
     * Sends this node's heartbeat vector to a node.
     *
     * @return the node's heartbeat vector
     */
    @SuppressWarnings("unchecked")
    public Map<String, Long> ping(RemotePortConfig node) throws Exception {
        byte[] response = post(baseUrl(node) + "/ping", mapper.writeValueAsBytes(gossipVector));
        // The vector is read as a generic map. Jackson may give small numbers as Integer, so each
        // number is widened to long; for example, {"n1": 5} becomes n1=5L. Non-numeric values are
        // dropped.
        Map<String, Object> raw = response == null || response.length == 0 ? new HashMap<String, Object>()
                : mapper.readValue(response, Map.class);
        Map<String, Long> result = new HashMap<String, Long>();
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            if (e.getValue() instanceof Number) {
                result.put(e.getKey(), ((Number) e.getValue()).longValue());
            }
        }
        return result;
    }

    private String baseUrl(RemotePortConfig node) {
        // The scheme follows this node's own TLS settings: with them, every node is called over
        // https.
        return (tlsConfig != null ? "https" : "http") + "://" + node.getHost() + ":" + node.getPort() + CONTEXT;
    }

    private byte[] post(String url, byte[] body) throws Exception {
        URL target = URI.create(url).toURL();
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        // Makes the SSL context on first use when start has not built it. This locks on this
        // object, the same lock that start and stop hold.
        if (connection instanceof HttpsURLConnection) {
            synchronized (this) {
                if (sslContext == null) {
                    sslContext = tlsConfig.createSSLContext();
                }
            }
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            if (tlsConfig.isInsecureTrustManager()) {
                ((HttpsURLConnection) connection).setHostnameVerifier((h, s) -> true);
            }
        }
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int status = connection.getResponseCode();
        try {
            // Both 204 and 404 mean no value, so an unknown type or key on the far node reads as
            // absent rather than as an error.
            if (status == 204 || status == 404) {
                return null;
            }
            // Any status other than 200, 204 and 404 becomes an IOException naming the URL.
            if (status != 200) {
                throw new IOException("Data warp call " + url + " failed with status " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } finally {
            // Disconnects after every status handled here, including the early null return.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Stops when read returns 0 or -1.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery == null) {
            return result;
        }
        // Pairs without '=' or with an empty name are skipped, an empty value is kept, and a later
        // duplicate name overwrites an earlier one.
        for (String pair : rawQuery.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0) {
                result.put(URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8.name()),
                        URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8.name()));
            }
        }
        return result;
    }
}
