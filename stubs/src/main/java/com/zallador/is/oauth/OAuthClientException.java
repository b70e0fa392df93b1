// Stand-in for the host server's OAuth server (not served by any registry): only the members this project calls.
package com.zallador.is.oauth;

/** An OAuth error to return to the client: HTTP status, error code and description. */
public class OAuthClientException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final String error;
    private final String errorDescription;

    public OAuthClientException(int statusCode, String error, String errorDescription) {
        super(error + (errorDescription == null ? "" : ": " + errorDescription));
        this.statusCode = statusCode;
        this.error = error;
        this.errorDescription = errorDescription;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
