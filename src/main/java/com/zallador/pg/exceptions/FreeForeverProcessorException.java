package com.zallador.pg.exceptions;

/**
 * A request filter refused a request of a free plan tenant; carries the HTTP status to answer with.
 */
public class FreeForeverProcessorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    private final String statusMessage;

    public FreeForeverProcessorException(int statusCode, String statusMessage) {
        super(statusCode + " " + statusMessage);
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
