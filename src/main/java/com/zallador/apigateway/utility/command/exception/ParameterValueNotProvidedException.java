package com.zallador.apigateway.utility.command.exception;

/**
 * Exception to indicate that a mandatory parameter's value is not passed to the command.
 */
public class ParameterValueNotProvidedException extends Exception {
    /**
     * Caught together with InvalidParameterValueException: the command logs only the message and
     * rethrows, without reprinting the usage text.
     */
    private static final long serialVersionUID = 1L;

    public ParameterValueNotProvidedException() { }

    public ParameterValueNotProvidedException(String paramString, Throwable paramThrowable) {
        super(paramString, paramThrowable);
    }

    public ParameterValueNotProvidedException(String paramString) {
        super(paramString);
    }

    public ParameterValueNotProvidedException(Throwable paramThrowable) {
        super(paramThrowable);
    }
}
