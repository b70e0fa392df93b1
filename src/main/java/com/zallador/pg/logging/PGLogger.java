/*
 * Adapts the gateway's ILogger onto a log4j2 Logger named after a class or, when no class is
 * given, after the facility. Every public logging method passes to one of three private helpers.
 * logCode handles code-plus-arguments messages, logText handles ready text, and logLazy handles
 * deferred text. Each helper checks the level first, so no formatting or supplier call happens for
 * a disabled level. The facility is only stored and reported back; it plays no part in choosing
 * the logger or the level.
 */
package com.zallador.pg.logging;

import java.util.Arrays;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.webmethods.sc.LocalizedMessage;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider.LoggingFacility;

/**
 * Gateway logger over log4j2. Coded messages are written as the code followed by its arguments
 * (there is no message catalogue); a Throwable given as the last argument is logged with its stack.
 */
public class PGLogger implements ILogger {

    private final Logger logger;

    private final LoggingFacility facility;

    public PGLogger(String name, LoggingFacility facility) {
        // The named log4j2 logger holds the level configuration that every isEnabled check and
        // level test below consults.
        this.logger = LogManager.getLogger(name);
        this.facility = facility;
    }

    public PGLogger(Class<?> clazz, LoggingFacility facility) {
        // A null class falls back to the facility logger name: ROUTING gives
        // "com.zallador.pg.ROUTING", and a null facility gives "com.zallador.pg.GATEWAY".
        this(clazz != null ? clazz.getName() : PGLoggingResources.facilityLoggerName(facility), facility);
    }

    public LoggingFacility getFacility() {
        return facility;
    }

    public String getName() {
        return logger.getName();
    }

    /**
     * The message arguments with the parameter appended at the end; null arguments count as none.
     */
    public static Object[] addParam(Object param, Object[] args) {
        // Arrays.copyOf returns a new, longer array padded with null, so the caller's array is
        // left as it was. For example, args ["a"] with param 7 gives ["a", 7], and null args with
        // param 7 gives [7].
        Object[] argsOut = args == null ? new Object[1] : Arrays.copyOf(args, args.length + 1);
        argsOut[argsOut.length - 1] = param;
        return argsOut;
    }

    /**
     * Text of a coded message: "[code] arg1, arg2, ...".
     */
    public static String format(String code, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(code).append(']');
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                // The first argument follows a space and later ones follow a comma. For example,
                // format("0300.0001", "x", 5) gives "[0300.0001] x, 5", and no arguments give just
                // "[0300.0001]".
                sb.append(i == 0 ? " " : ", ");
                Object arg = args[i];
                // A nested Object[] argument is printed with its elements, so {1, 2} appears as
                // "[1, 2]" and not as an array identity. A null argument prints as "null".
                sb.append(arg instanceof Object[] ? Arrays.deepToString((Object[]) arg) : String.valueOf(arg));
            }
        }
        return sb.toString();
    }

    private void logCode(Level level, String code, Object... args) {
        // Returning before format keeps disabled levels from building the message string.
        if (!logger.isEnabled(level)) {
            return;
        }
        Throwable t = null;
        // Only the last argument is checked for a Throwable. It also stays in args, so its
        // toString appears in the text as well as in the logged stack.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        // When no Throwable was found, t is null and log4j2 writes the text without a stack.
        logger.log(level, format(code, args), t);
    }

    private void logText(Level level, String message, Throwable t) {
        if (logger.isEnabled(level)) {
            logger.log(level, message, t);
        }
    }

    private void logLazy(Level level, LazyDebugString message, Throwable t) {
        if (logger.isEnabled(level)) {
            // The supplier runs only after the level check passes. A null LazyDebugString logs a
            // null message instead of failing.
            logger.log(level, message == null ? null : message.getString(), t);
        }
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    /**
     * The six coded methods differ only in the Level they pass to logCode.
     */
    @Override
    public void fatal(String code, Object... args) {
        logCode(Level.FATAL, code, args);
    }

    @Override
    public void error(String code, Object... args) {
        logCode(Level.ERROR, code, args);
    }

    @Override
    public void warn(String code, Object... args) {
        logCode(Level.WARN, code, args);
    }

    @Override
    public void info(String code, Object... args) {
        logCode(Level.INFO, code, args);
    }

    @Override
    public void debug(String code, Object... args) {
        logCode(Level.DEBUG, code, args);
    }

    @Override
    public void trace(String code, Object... args) {
        logCode(Level.TRACE, code, args);
    }

    @Override
    public void fatalString(String message) {
        logText(Level.FATAL, message, null);
    }

    @Override
    public void fatalString(LazyDebugString message) {
        logLazy(Level.FATAL, message, null);
    }

    @Override
    public void errorString(String message) {
        logText(Level.ERROR, message, null);
    }

    @Override
    public void errorString(LazyDebugString message) {
        logLazy(Level.ERROR, message, null);
    }

    @Override
    public void errorString(LocalizedMessage message) {
        // The LocalizedMessage text is resolved before logText checks the level, unlike the
        // LazyDebugString overloads.
        logText(Level.ERROR, message == null ? null : message.getMessage(), null);
    }

    @Override
    public void warnString(String message) {
        logText(Level.WARN, message, null);
    }

    @Override
    public void warnString(LazyDebugString message) {
        logLazy(Level.WARN, message, null);
    }

    @Override
    public void infoString(String message) {
        logText(Level.INFO, message, null);
    }

    @Override
    public void infoString(LazyDebugString message) {
        logLazy(Level.INFO, message, null);
    }

    @Override
    public void infoString(LocalizedMessage message) {
        logText(Level.INFO, message == null ? null : message.getMessage(), null);
    }

    @Override
    public void debugString(String message) {
        logText(Level.DEBUG, message, null);
    }

    @Override
    public void debugString(LazyDebugString message) {
        logLazy(Level.DEBUG, message, null);
    }

    @Override
    public void traceString(String message) {
        logText(Level.TRACE, message, null);
    }

    @Override
    public void traceString(LazyDebugString message) {
        logLazy(Level.TRACE, message, null);
    }

    @Override
    public void errorStackTrace(String message, Throwable t) {
        // The stack-trace variants hand t straight to log4j2; a null t logs only the message.
        logText(Level.ERROR, message, t);
    }

    @Override
    public void errorStackTrace(LazyDebugString message, Throwable t) {
        logLazy(Level.ERROR, message, t);
    }

    @Override
    public void warnStackTrace(String message, Throwable t) {
        logText(Level.WARN, message, t);
    }

    @Override
    public void infoStackTrace(String message, Throwable t) {
        logText(Level.INFO, message, t);
    }

    @Override
    public void debugStackTrace(String message, Throwable t) {
        logText(Level.DEBUG, message, t);
    }

    @Override
    public void debugStackTrace(LazyDebugString message, Throwable t) {
        logLazy(Level.DEBUG, message, t);
    }

    @Override
    public void traceStackTrace(String message, Throwable t) {
        logText(Level.TRACE, message, t);
    }

    @Override
    public void traceStackTrace(LazyDebugString message, Throwable t) {
        logLazy(Level.TRACE, message, t);
    }
}
