/*
 * Lets a request through during quiesce mode only if it is GET or HEAD, or its URL starts with a
 * whitelist prefix whose method list allows it. Otherwise it throws a 503 "Quiesce Mode" format
 * exception, so the handler is never reached.
 */
package com.zallador.pg.http;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.resources.HttpMessageBundle;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Process the request based on whitelist and quiesce mode of the server.
 */
public class QuiesceModeProcessorImpl implements IQuiesceModeProcessor {

    /**
     * Maps URL prefixes to lowercase method names, where an empty list allows every method. It
     * must be set before non-GET, non-HEAD requests are processed.
     */
    private Map<String, List<String>> whitelist;


    public void setWhitelist(Map<String, List<String>> whitelist) {
        this.whitelist = whitelist;
    }

    @Override
    public boolean process(ProtocolState state, Handler handler) throws IOException, AccessException {
        if (isWhiteListed(state)) {
            return handler.process(state);
        } else {
            throw new PGHttpFormatException(HttpMessageBundle.class, "17", 503, "Quiesce Mode");
        }
    }

    private boolean isWhiteListed(ProtocolState state) {
        // GET and HEAD requests are always allowed
        if (0 == state.getRequestType() || 3 == state.getRequestType()) {
            return true;
        }

        // The first matching prefix in the map's iteration order decides, so overlapping prefixes
        // depend on that order.
        String match = whitelist.keySet().stream().filter(k -> state.getRequestUrl().startsWith(k)).findFirst().orElse(null);
        if (match != null) {
            List<String> methods = whitelist.get(match);
            // getMethod gives null for unknown request types, which a non-empty list never
            // contains.
            return methods.isEmpty() || methods.contains(getMethod(state.getRequestType()));
        }

        return false;

    }

    private String getMethod(int method) {
        switch (method) {
            case 6:
                return "delete";
            case 3:
                return "head";
            case 0:
                return "get";
            case 5:
                return "options";
            case 8:
                return "patch";
            case 2:
                return "post";
            case 1:
                return "put";
            case 7:
                return "trace";
            default:
                return null;
        }
    }

}
