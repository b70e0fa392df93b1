/*
 * Unchecked wrapper for back-end failures that also carries a status code, which callers read
 * through getStatusCode.
 */
package com.zallador.apigateway.core.exceptions;

/**
 * An unchecked exception possibly thrown from back-end methods.
 *
 */
public class DataStoreException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Stays 500 unless one of the two constructors taking a statusCode argument overrides it.
     */
    private int statusCode = 500;

    /**
     * Wraps the cause; as Throwable does, the message becomes the cause's toString when the cause
     * is non-null.
     */
    public DataStoreException(Throwable throwable) {
        super(throwable);
    }

    public DataStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataStoreException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public DataStoreException(String message) {
        super(message);
    }

    public DataStoreException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

}
