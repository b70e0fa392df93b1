// Stand-in for the host server's OpenID Connect client (not served by any registry): only the members this project calls.
package com.zallador.is.oidc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class IdProviderCommunicator {

    private IdProviderCommunicator() {
    }

    public static OpenIDRedirectionException createException(String statusCode, String reasonPhrase, String error,
            String errorDescription, String state) {
        return createException(null, statusCode, reasonPhrase, error, errorDescription, state);
    }

    /**
     * An exception carrying the status and a form-encoded body "error=..&error_description=..&state=..";
     * its message is the description.
     */
    public static OpenIDRedirectionException createException(Throwable cause, String statusCode, String reasonPhrase,
            String error, String errorDescription, String state) {
        OpenIDRedirectionException ex = new OpenIDRedirectionException(errorDescription, cause);
        ex.setStatusCode(statusCode);
        ex.setReasonPhrase(reasonPhrase);
        StringBuilder body = new StringBuilder();
        append(body, "error", error);
        append(body, "error_description", errorDescription);
        append(body, "state", state);
        ex.setBody(body.toString());
        return ex;
    }

    private static void append(StringBuilder body, String key, String value) {
        if (value == null) {
            return;
        }
        if (body.length() > 0) {
            body.append('&');
        }
        try {
            body.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
