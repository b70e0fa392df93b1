/*
 * Unchecked exception for an invalid request; its constructors only pass the message and cause on
 * to RuntimeException.
 */
package com.zallador.pg.exceptions;

/**
 * The request is invalid (HTTP 400).
 */
public class BadRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(Throwable cause) {
        super(cause);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
