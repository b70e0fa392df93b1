/*
 * Unchecked exception for an HTTP method the resource does not accept; its constructors forward a
 * message, a cause, or both unchanged to RuntimeException.
 */
package com.zallador.pg.exceptions;

/**
 * The method is not allowed on the resource (HTTP 405).
 */
public class MethodNotAllowedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MethodNotAllowedException(String message) {
        super(message);
    }

    public MethodNotAllowedException(Throwable cause) {
        super(cause);
    }

    public MethodNotAllowedException(String message, Throwable cause) {
        super(message, cause);
    }
}
