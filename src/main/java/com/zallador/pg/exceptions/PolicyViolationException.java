/*
 * Rejection of a message by a runtime policy, as a subtype of BasePolicyViolationException; each
 * constructor passes its message, cause, or both to that superclass.
 */
package com.zallador.pg.exceptions;

/**
 * A policy enforced at runtime rejected the message.
 */
public class PolicyViolationException extends BasePolicyViolationException {

    private static final long serialVersionUID = 1L;

    public PolicyViolationException(String message) {
        super(message);
    }

    public PolicyViolationException(Throwable cause) {
        super(cause);
    }

    public PolicyViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
