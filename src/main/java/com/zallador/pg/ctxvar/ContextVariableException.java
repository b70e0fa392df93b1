package com.zallador.pg.ctxvar;

import com.zallador.pg.logging.PGLogger;

/**
 * Raised when a context variable cannot be declared, read or written. The message is the message
 * code followed by its arguments.
 */
public class ContextVariableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Class<?> source;

    private final String code;

    private final Object[] args;

    public ContextVariableException(Class<?> source, String code, Object... args) {
        super(PGLogger.format(code, args));
        this.source = source;
        this.code = code;
        this.args = args == null ? new Object[0] : args;
    }

    public ContextVariableException(Class<?> source, Throwable cause, String code, Object... args) {
        super(PGLogger.format(code, args), cause);
        this.source = source;
        this.code = code;
        this.args = args == null ? new Object[0] : args;
    }

    public Class<?> getSource() {
        return source;
    }

    public String getCode() {
        return code;
    }

    public Object[] getArgs() {
        return args;
    }
}
