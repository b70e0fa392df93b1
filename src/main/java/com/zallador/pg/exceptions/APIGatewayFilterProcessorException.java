/*
 * Unchecked exception thrown when a filter processor rejects an incoming request; its constructors
 * pass the message and cause straight to RuntimeException.
 */
package com.zallador.pg.exceptions;

/**
 * A filter processor rejected an incoming request.
 */
public class APIGatewayFilterProcessorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public APIGatewayFilterProcessorException(String message) {
        super(message);
    }

    public APIGatewayFilterProcessorException(Throwable cause) {
        super(cause);
    }

    public APIGatewayFilterProcessorException(String message, Throwable cause) {
        super(message, cause);
    }
}
