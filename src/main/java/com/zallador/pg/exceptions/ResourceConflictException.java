/*
 * Unchecked exception for a resource that clashes with an existing one; its constructors forward a
 * message, a cause, or both to RuntimeException.
 */
package com.zallador.pg.exceptions;

/**
 * The resource conflicts with an existing one (HTTP 409).
 */
public class ResourceConflictException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ResourceConflictException(String message) {
        super(message);
    }

    public ResourceConflictException(Throwable cause) {
        super(cause);
    }

    public ResourceConflictException(String message, Throwable cause) {
        super(message, cause);
    }
}
