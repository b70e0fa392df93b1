package com.zallador.apigateway.core.security.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * A small HTTP client for health and reachability checks: build a request with
 * {@link #getBuilder()}, perform it, and read the body. A failed call (no connection, or a status
 * outside 2xx) is reported as an {@link ErrorResponse}; a TLS failure as an {@link SSLErrorResponse}.
 * Subclasses decide how connections are opened (e.g. which certificates are trusted).
 */
public abstract class AbstractHttpClient {

    private static final int TIMEOUT_MILLIS = 30000;

    public static boolean isHttp(URI uri) {
        return uri != null && "http".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isHttps(URI uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme());
    }

    public RequestBuilder getBuilder() {
        return new RequestBuilder();
    }

    /** Opens the connection to the URL. */
    protected abstract HttpURLConnection openConnection(URL url) throws IOException;

    /**
     * Collects the URL and headers of a request.
     */
    public class RequestBuilder {

        private String url;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public RequestBuilder withUrl(String url) {
            this.url = url;
            return this;
        }

        /** Adds a header; a null or empty value adds nothing. */
        public RequestBuilder withHeader(String name, String value) {
            if (name != null && value != null && !value.isEmpty()) {
                headers.put(name, value);
            }
            return this;
        }

        public Request buildGetRequest() {
            return new Request("GET", url, headers);
        }
    }

    /**
     * A request ready to be performed.
     */
    public class Request {

        private final String method;
        private final String url;
        private final Map<String, String> headers;

        Request(String method, String url, Map<String, String> headers) {
            this.method = method;
            this.url = url;
            this.headers = new LinkedHashMap<>(headers);
        }

        /**
         * Sends the request.
         *
         * @throws ErrorResponse when there is no connection or the status is not 2xx
         */
        public Response perform() throws ErrorResponse {
            HttpURLConnection connection = null;
            try {
                connection = openConnection(new URL(url));
                connection.setRequestMethod(method);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                int status = connection.getResponseCode();
                if (status < 200 || status > 299) {
                    throw new ErrorResponse(status, url + ": " + status + " " + connection.getResponseMessage());
                }
                return new Response(status, read(connection.getInputStream()));
            } catch (SSLException e) {
                throw new SSLErrorResponse(url + ": " + e.getMessage());
            } catch (IOException e) {
                throw new ErrorResponse(-1, url + ": " + e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * The status and body of a successful call.
     */
    public static class Response {

        private final int status;
        private final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public int getStatus() {
            return status;
        }

        public String getBody() {
            return body;
        }
    }

    /**
     * A failed call: the HTTP status (-1 when no response was received) and a message.
     */
    public static class ErrorResponse extends Exception {

        private static final long serialVersionUID = 1L;

        private final int status;
        private final String errorMessage;

        public ErrorResponse(int status, String errorMessage) {
            super(errorMessage);
            this.status = status;
            this.errorMessage = errorMessage;
        }

        public int getStatus() {
            return status;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public String toString() {
            return status < 0 ? errorMessage : "HTTP " + status + ": " + errorMessage;
        }
    }

    /**
     * A call that failed in the TLS handshake (e.g. an untrusted certificate).
     */
    public static class SSLErrorResponse extends ErrorResponse {

        private static final long serialVersionUID = 1L;

        public SSLErrorResponse(String errorMessage) {
            super(-1, errorMessage);
        }
    }

    private static String read(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
