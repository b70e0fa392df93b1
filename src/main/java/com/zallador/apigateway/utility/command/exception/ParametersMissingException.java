package com.zallador.apigateway.utility.command.exception;

/**
 * Exception to indicate that a mandatory parameter is missing from the command.
 */
public class ParametersMissingException extends Exception {
    /**
     * Handled like InvalidParameterException: the command logs the message, prints a blank line
     * and the usage, then rethrows.
     */
    private static final long serialVersionUID = 1L;

    public ParametersMissingException() { }

    public ParametersMissingException(String paramString, Throwable paramThrowable) {
        super(paramString, paramThrowable);
    }

    public ParametersMissingException(String paramString) {
        super(paramString);
    }

    public ParametersMissingException(Throwable paramThrowable) {
        super(paramThrowable);
    }
}
