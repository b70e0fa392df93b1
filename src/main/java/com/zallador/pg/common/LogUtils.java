package com.zallador.pg.common;

import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

/**
 * Logging of a class, with helpers that log a coded message at a level given by name and then
 * throw it.
 */
public class LogUtils {

    public static final String BAD_REQUEST = "badRequest";

    public static final String EXCEPTION = "exception";

    private final PGLoggingResources LOG_RES;

    private final PGLogger logger;

    public LogUtils(Class<?> clazz, ILoggerProvider.LoggingFacility facility) {
        this.LOG_RES = new PGLoggingResources(clazz, facility);
        this.logger = LOG_RES.logger();
    }

    public PGLoggingResources getLOG_RES() {
        return LOG_RES;
    }

    public PGLogger getLogger() {
        return logger;
    }

    /**
     * Logs the coded message at the level named ("fatal", "error", "warn", "info", "debug",
     * "trace"; any other name logs at error).
     */
    public void logMessage(String code, Object[] args, String level) {
        Object[] params = args == null ? new Object[0] : args;
        String name = level == null ? "" : level.toLowerCase();
        switch (name) {
        case "fatal":
            logger.fatal(code, params);
            break;
        case "warn":
            logger.warn(code, params);
            break;
        case "info":
            logger.info(code, params);
            break;
        case "debug":
            logger.debug(code, params);
            break;
        case "trace":
            logger.trace(code, params);
            break;
        default:
            logger.error(code, params);
            break;
        }
    }

    /**
     * Logs the coded message at the level named, then throws it: a {@link BadRequestException} for
     * "badRequest", otherwise an {@link Exception}.
     */
    public void logAndThrowException(String code, Object[] args, String level, String exceptionType)
            throws Exception {
        logMessage(code, args, level);
        String message = LOG_RES.getLocalizedMessage(code, args == null ? new Object[0] : args);
        if (BAD_REQUEST.equalsIgnoreCase(exceptionType)) {
            throw new BadRequestException(message);
        }
        throw new Exception(message);
    }
}
