package com.zallador.pg.exceptions;

import com.zallador.pg.logging.PGLogger;

/**
 * Gateway exception carrying a message code and its arguments. The message is the code followed by
 * the arguments (there is no message catalogue).
 */
public class PGException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Class<?> source;

    private final String code;

    private final Object[] args;

    public PGException(Class<?> source, String code, Object... args) {
        super(PGLogger.format(code, args));
        this.source = source;
        this.code = code;
        this.args = args == null ? new Object[0] : args;
    }

    public PGException(Class<?> source, Throwable cause, String code, Object... args) {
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
