// Stand-in for the host server's OpenID Connect client (not served by any registry): only the members this project calls.
package com.zallador.is.oidc;

/** An OpenID failure to answer with: HTTP status and reason, extra headers, and a form-encoded body. */
public class OpenIDRedirectionException extends Exception {

    private static final long serialVersionUID = 1L;

    private String statusCode;
    private String reasonPhrase;
    private String[][] headers;
    private String body;

    public OpenIDRedirectionException(Throwable cause) {
        super(cause);
    }

    public OpenIDRedirectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public void setReasonPhrase(String reasonPhrase) {
        this.reasonPhrase = reasonPhrase;
    }

    public String[][] getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
