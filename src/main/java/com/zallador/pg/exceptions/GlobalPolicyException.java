package com.zallador.pg.exceptions;

/**
 * The effective policy is invalid once the global policies are added.
 */
public class GlobalPolicyException extends EffectivePolicyException {

    private static final long serialVersionUID = 1L;

    public GlobalPolicyException(String message) {
        super(message);
    }

    public GlobalPolicyException(Throwable cause) {
        super(cause);
    }

    public GlobalPolicyException(String message, Throwable cause) {
        super(message, cause);
    }
}
