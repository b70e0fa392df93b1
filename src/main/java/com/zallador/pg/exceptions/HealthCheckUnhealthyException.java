/*
 * Unchecked exception raised when a health check finds a component unhealthy; its constructors
 * pass the message and cause to RuntimeException.
 */
package com.zallador.pg.exceptions;

/**
 * A health check found a component unhealthy.
 */
public class HealthCheckUnhealthyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HealthCheckUnhealthyException(String message) {
        super(message);
    }

    public HealthCheckUnhealthyException(Throwable cause) {
        super(cause);
    }

    public HealthCheckUnhealthyException(String message, Throwable cause) {
        super(message, cause);
    }
}
