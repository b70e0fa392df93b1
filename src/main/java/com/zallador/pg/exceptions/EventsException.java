/*
 * Event failure built like any PGException, from a source class, a message code with its
 * arguments, and an optional cause.
 */
package com.zallador.pg.exceptions;

/**
 * Building or sending a gateway event failed.
 */
public class EventsException extends PGException {

    private static final long serialVersionUID = 1L;

    public EventsException(Class<?> source, String code, Object... args) {
        super(source, code, args);
    }

    public EventsException(Class<?> source, Throwable cause, String code, Object... args) {
        super(source, cause, code, args);
    }
}
