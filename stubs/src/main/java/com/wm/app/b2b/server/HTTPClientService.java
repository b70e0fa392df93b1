// Stand-in for the host server's HTTP client service pub.client:http (not served by any registry), which the package's
// apigateway:gatewayClient service wraps: register it under that name.
package com.wm.app.b2b.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpStatus;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Sends one HTTP request. Inputs: url, method (default GET), headers (document), data (document: bytes, stream or
 * string), auth (document: user, pass; sent as Basic), timeout and connectTimeout (milliseconds), loadAs ("bytes" or
 * "stream"). Outputs, added to the pipeline: header (status, statusMessage, lines: the response header fields),
 * body (bytes or stream) and encodedURL. An HTTP error status is an answer, not a failure; a failure to connect or
 * read throws a ServiceException caused by it.
 */
public class HTTPClientService implements Service.Handler {

    private static final Map<Long, HttpClient> CLIENTS = new ConcurrentHashMap<>();

    @Override
    public IData invoke(IData pipeline) throws Exception {
        IDataCursor cursor = pipeline.getCursor();
        String url = IDataUtil.getString(cursor, "url");
        String method = IDataUtil.getString(cursor, "method");
        String timeout = IDataUtil.getString(cursor, "timeout");
        String connectTimeout = IDataUtil.getString(cursor, "connectTimeout");
        boolean stream = "stream".equalsIgnoreCase(IDataUtil.getString(cursor, "loadAs"));
        IData headers = IDataUtil.getIData(cursor, "headers");
        IData data = IDataUtil.getIData(cursor, "data");
        IData auth = IDataUtil.getIData(cursor, "auth");

        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (timeout != null && Long.parseLong(timeout) > 0) {
            request.timeout(Duration.ofMillis(Long.parseLong(timeout)));
        }
        if (headers != null) {
            IDataCursor headerCursor = headers.getCursor();
            while (headerCursor.next()) {
                try {
                    request.header(headerCursor.getKey(), String.valueOf(headerCursor.getValue()));
                } catch (IllegalArgumentException e) {
                    // A header the client sets itself (Host, Content-Length, Connection, ...).
                }
            }
        }
        if (auth != null && IDataUtil.getString(auth.getCursor(), "user") != null) {
            String credentials = IDataUtil.getString(auth.getCursor(), "user") + ":" + IDataUtil.getString(auth.getCursor(), "pass");
            request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        request.method(method == null ? "GET" : method.toUpperCase(), body(data));

        long connectMillis = connectTimeout == null ? 0 : Long.parseLong(connectTimeout);
        HttpClient client = CLIENTS.computeIfAbsent(connectMillis, millis -> {
            HttpClient.Builder builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
            return (millis > 0 ? builder.connectTimeout(Duration.ofMillis(millis)) : builder).build();
        });
        HttpResponse<InputStream> response;
        try {
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException e) {
            throw new ServiceException(e);
        }

        IData lines = IDataFactory.create();
        IDataCursor linesCursor = lines.getCursor();
        for (Map.Entry<String, List<String>> field : response.headers().map().entrySet()) {
            for (String value : field.getValue()) {
                linesCursor.insertAfter(field.getKey(), value);
            }
        }
        IData header = IDataFactory.create();
        IDataCursor headerCursor = header.getCursor();
        IDataUtil.put(headerCursor, "status", String.valueOf(response.statusCode()));
        String reason = HttpStatus.getStatusText(response.statusCode());
        IDataUtil.put(headerCursor, "statusMessage", reason == null ? "" : reason);
        IDataUtil.put(headerCursor, "lines", lines);
        IData body = IDataFactory.create();
        if (stream) {
            IDataUtil.put(body.getCursor(), "stream", response.body());
        } else {
            try (InputStream in = response.body()) {
                IDataUtil.put(body.getCursor(), "bytes", in.readAllBytes());
            }
        }
        IDataUtil.put(cursor, "header", header);
        IDataUtil.put(cursor, "body", body);
        IDataUtil.put(cursor, "encodedURL", response.uri().toString());
        cursor.destroy();
        return pipeline;
    }

    private static HttpRequest.BodyPublisher body(IData data) {
        if (data == null) {
            return HttpRequest.BodyPublishers.noBody();
        }
        IDataCursor cursor = data.getCursor();
        Object bytes = IDataUtil.get(cursor, "bytes");
        Object stream = IDataUtil.get(cursor, "stream");
        String string = IDataUtil.getString(cursor, "string");
        if (bytes instanceof byte[]) {
            return HttpRequest.BodyPublishers.ofByteArray((byte[]) bytes);
        }
        if (stream instanceof InputStream) {
            return HttpRequest.BodyPublishers.ofInputStream(() -> (InputStream) stream);
        }
        return string == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(string, StandardCharsets.UTF_8);
    }
}
