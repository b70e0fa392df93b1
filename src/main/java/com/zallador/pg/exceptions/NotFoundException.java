/*
 * Unchecked exception for a resource that does not exist; its constructors hand a message, a
 * cause, or both to RuntimeException.
 */
package com.zallador.pg.exceptions;

/**
 * The requested resource does not exist (HTTP 404).
 */
public class NotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(Throwable cause) {
        super(cause);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
