package com.zallador.pg.exceptions;

/**
 * The effective policy of an API could not be built or is invalid.
 */
public class EffectivePolicyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EffectivePolicyException(String message) {
        super(message);
    }

    public EffectivePolicyException(Throwable cause) {
        super(cause);
    }

    public EffectivePolicyException(String message, Throwable cause) {
        super(message, cause);
    }
}
