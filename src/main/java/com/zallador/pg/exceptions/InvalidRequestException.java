/*
 * Unchecked exception for a request that failed validation; its three constructors pass a message,
 * a cause, or both unchanged to RuntimeException.
 */
package com.zallador.pg.exceptions;

/**
 * A runtime request failed validation.
 */
public class InvalidRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidRequestException(String message) {
        super(message);
    }

    public InvalidRequestException(Throwable cause) {
        super(cause);
    }

    public InvalidRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
