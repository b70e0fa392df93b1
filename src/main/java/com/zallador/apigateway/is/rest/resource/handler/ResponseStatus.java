package com.zallador.apigateway.is.rest.resource.handler;

/**
 * The HTTP status set on a response: code and reason phrase.
 */
public class ResponseStatus {

    private final int code;
    private final String reasonPhrase;

    public ResponseStatus(int code, String reasonPhrase) {
        this.code = code;
        this.reasonPhrase = reasonPhrase;
    }

    public int getCode() {
        return code;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    @Override
    public String toString() {
        return code + " " + reasonPhrase;
    }
}
