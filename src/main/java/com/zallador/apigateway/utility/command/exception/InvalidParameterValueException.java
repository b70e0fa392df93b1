package com.zallador.apigateway.utility.command.exception;

/**
 * Exception to indicate that a invalid parameter value is passed to the command.
 */
public class InvalidParameterValueException extends Exception {
    /**
     * Also raised by the -environment validator; the command logs the message but, unlike a
     * missing parameter, prints no usage.
     */
    private static final long serialVersionUID = 1L;

    public InvalidParameterValueException() { }

    public InvalidParameterValueException(String paramString, Throwable paramThrowable) {
        super(paramString, paramThrowable);
    }

    public InvalidParameterValueException(String paramString) {
        super(paramString);
    }

    public InvalidParameterValueException(Throwable paramThrowable) {
        super(paramThrowable);
    }
}
