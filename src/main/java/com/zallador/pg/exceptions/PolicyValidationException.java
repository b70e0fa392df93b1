/*
 * Unchecked exception for a policy or policy action that failed validation; its constructors pass
 * a message, a cause, or both to RuntimeException.
 */
package com.zallador.pg.exceptions;

/**
 * A policy or policy action failed validation.
 */
public class PolicyValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PolicyValidationException(String message) {
        super(message);
    }

    public PolicyValidationException(Throwable cause) {
        super(cause);
    }

    public PolicyValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
