// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.net.HttpHeader;

/**
 * The host's "rest" directive: {@code /rest/<folder>/<folder>/.../<resource>/<path...>} runs the
 * service {@code <folder>.<folder>...:_<method>} (the longest folder path that has one), with the
 * remaining segments as "$resourceID" (the first) and "$path" (all of them), the query parameters
 * and the body ("$body" as text) in the pipeline. The response is what the service set through the
 * pub.flow response services (code, headers, body); 404 when there is no such service.
 */
public class RESTHandler implements HTTPHandler {

    protected String getDirective() {
        return "rest";
    }

    /**
     * The service is run with no check of the caller: the real host checks the caller's access to
     * a service before it runs it, so this stub never throws the AccessException that the
     * signature allows.
     */
    @Override
    public boolean process(ProtocolState state) throws IOException, AccessException {
        String path = state.getHttpRequestUrl();
        String prefix = getDirective() + "/";
        if (path.startsWith(prefix)) {
            path = path.substring(prefix.length());
        }
        String[] segments = path.isEmpty() ? new String[0] : path.split("/");
        String method = "_" + HttpHeader.reqStrType[state.getRequestType()].toLowerCase();
        InvokeState invokeState = state.getInvokeState() != null ? state.getInvokeState() : InvokeState.create();
        InvokeState previous = InvokeState.getCurrentState();
        InvokeState.setCurrentState(invokeState);
        try {
            for (int folders = segments.length; folders > 0; folders--) {
                String folder = String.join(".", java.util.Arrays.copyOfRange(segments, 0, folders));
                IData pipeline = IDataFactory.create();
                IDataCursor cursor = pipeline.getCursor();
                if (folders < segments.length) {
                    cursor.insertAfter("$resourceID", segments[folders]);
                    cursor.insertAfter("$path", String.join("/", java.util.Arrays.copyOfRange(segments, folders, segments.length)));
                }
                cursor.insertAfter("$httpMethod", HttpHeader.reqStrType[state.getRequestType()]);
                String query = state.getHttpRequestUrlQuery();
                if (query != null && !query.isEmpty()) {
                    for (String pair : query.split("&")) {
                        int eq = pair.indexOf('=');
                        String key = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                        String value = eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                        cursor.insertAfter(key, value);
                    }
                }
                byte[] body = readBody(state.getRequest().getInputStream());
                if (body.length > 0) {
                    cursor.insertAfter("$body", new String(body, StandardCharsets.UTF_8));
                }
                cursor.destroy();
                try {
                    Service.doInvoke(folder, method, pipeline);
                } catch (ServiceException e) {
                    if (String.valueOf(e.getMessage()).startsWith("Service not found")) {
                        continue;
                    }
                    writeError(state, 500, e.getMessage());
                    return true;
                } catch (Exception e) {
                    writeError(state, 500, Server.getErrorText(e));
                    return true;
                }
                writeResponse(state, invokeState);
                return true;
            }
            writeError(state, 404, "Not Found");
            return true;
        } finally {
            InvokeState.setCurrentState(previous);
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static void writeResponse(ProtocolState state, InvokeState invokeState) throws IOException {
        HTTPResponse response = state.getResponse();
        Integer code = (Integer) invokeState.getPrivateData(Service.RESPONSE_CODE);
        String reason = (String) invokeState.getPrivateData(Service.RESPONSE_REASON);
        response.getHeader().setResponse(code == null ? 200 : code, reason == null ? "" : reason);
        Map<String, String> headers = (Map<String, String>) invokeState.getPrivateData(Service.RESPONSE_HEADERS);
        if (headers != null) {
            headers.forEach(response.getHeader()::setField);
        }
        String contentType = (String) invokeState.getPrivateData(Service.RESPONSE_CONTENT_TYPE);
        if (contentType != null) {
            response.getHeader().setField("Content-Type", contentType);
        }
        byte[] body = (byte[]) invokeState.getPrivateData(Service.RESPONSE_BODY);
        byte[] content = body == null ? new byte[0] : body;
        response.getHeader().setField("Content-Length", Integer.toString(content.length));
        response.write(content);
        for (String key : new String[] {Service.RESPONSE_CODE, Service.RESPONSE_REASON, Service.RESPONSE_HEADERS,
                Service.RESPONSE_CONTENT_TYPE, Service.RESPONSE_BODY}) {
            invokeState.setPrivateData(key, null);
        }
    }

    private static void writeError(ProtocolState state, int code, String message) throws IOException {
        HTTPResponse response = state.getResponse();
        response.getHeader().setResponse(code, message == null ? "" : message);
        response.getHeader().setField("Content-Length", "0");
        response.write(new byte[0]);
    }
}
