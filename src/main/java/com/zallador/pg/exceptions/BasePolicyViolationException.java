/*
 * Unchecked exception for a message that breaks a policy during mediation;
 * IExceptionProvider.DEFAULT returns it for every type except context variable errors.
 */
package com.zallador.pg.exceptions;

/**
 * A message violates a policy during mediation.
 */
public class BasePolicyViolationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BasePolicyViolationException(String message) {
        super(message);
    }

    public BasePolicyViolationException(Throwable cause) {
        super(cause);
    }

    public BasePolicyViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
