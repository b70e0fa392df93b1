package com.zallador.pg.logging.provider;

import com.webmethods.sc.LocalizedMessage;

/**
 * Gateway logger. The plain methods take a message code and its arguments; the *String methods take
 * a ready text, or a {@link LazyDebugString} that is only evaluated when the level is enabled.
 */
public interface ILogger {

    /**
     * Text built only when it is going to be logged.
     */
    @FunctionalInterface
    interface LazyDebugString {
        String getString();
    }

    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void fatal(String code, Object... args);

    void error(String code, Object... args);

    void warn(String code, Object... args);

    void info(String code, Object... args);

    void debug(String code, Object... args);

    void trace(String code, Object... args);

    void fatalString(String message);

    void fatalString(LazyDebugString message);

    void errorString(String message);

    void errorString(LazyDebugString message);

    void errorString(LocalizedMessage message);

    void warnString(String message);

    void warnString(LazyDebugString message);

    void infoString(String message);

    void infoString(LazyDebugString message);

    void infoString(LocalizedMessage message);

    void debugString(String message);

    void debugString(LazyDebugString message);

    void traceString(String message);

    void traceString(LazyDebugString message);

    void errorStackTrace(String message, Throwable t);

    void errorStackTrace(LazyDebugString message, Throwable t);

    void warnStackTrace(String message, Throwable t);

    void infoStackTrace(String message, Throwable t);

    void debugStackTrace(String message, Throwable t);

    void debugStackTrace(LazyDebugString message, Throwable t);

    void traceStackTrace(String message, Throwable t);

    void traceStackTrace(LazyDebugString message, Throwable t);
}
