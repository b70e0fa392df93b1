// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * HTTP helpers for services: the status of the current response and the transport information of
 * the current request.
 */
public final class HTTPServerUtil {

    private HTTPServerUtil() {
    }

    /** The usual reason phrase of an HTTP status code (e.g. "404" gives "Not Found"); "" when unknown. */
    public static String getRecomendedReason(String code) {
        int status;
        try {
            status = Integer.parseInt(code == null ? "" : code.trim());
        } catch (NumberFormatException e) {
            return "";
        }
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 204: return "No Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 303: return "See Other";
            case 304: return "Not Modified";
            case 307: return "Temporary Redirect";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 415: return "Unsupported Media Type";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            default: return "";
        }
    }

    public static void setResponseStatus(String code) {
        setResponseStatus(code, getRecomendedReason(code));
    }

    /** Sets the status of the current request's response, as pub.flow:setResponseCode does. */
    public static void setResponseStatus(String code, String reason) {
        InvokeState state = InvokeState.getCurrentState();
        if (state == null) {
            state = InvokeState.create();
            InvokeState.setCurrentState(state);
        }
        state.setPrivateData(Service.RESPONSE_CODE, Integer.parseInt(code.trim()));
        state.setPrivateData(Service.RESPONSE_REASON, reason);
    }

    /**
     * Puts the current request's transport information into the pipeline as "transport" (nothing
     * outside an HTTP request).
     */
    public static void getTransportInfo(IData pipeline, boolean includeBody) {
        InvokeState state = InvokeState.getCurrentState();
        if (state == null || state.getProtocolInfoIf() == null) {
            return;
        }
        Object transport = state.getProtocolInfoIf().getProtocolProperty("transport");
        if (transport != null) {
            IDataCursor cursor = pipeline.getCursor();
            IDataUtil.put(cursor, "transport", transport);
            cursor.destroy();
        }
    }
}
