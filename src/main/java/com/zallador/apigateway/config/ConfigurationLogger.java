/*
 * Adapts the platform's PGLogger to the tools and configuration logger interfaces. The
 * one-argument methods go to a single logger given at construction. The methods taking a Class go
 * to a per-class logger, created under the configuration facility on first use and cached in a
 * map.
 */
package com.zallador.apigateway.config;

import com.zallador.apigateway.tools.docker.IToolsLogger;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationLogger implements IToolsLogger, IConfigurationLogger {

    private PGLogger logger;
    /**
     * Holds one logger per class logged for, filled by getLogger.
     */
    private Map<Class, PGLogger> loggerMap = new HashMap<>();

    public ConfigurationLogger() {
    }

    public ConfigurationLogger(PGLogger logger) {
        this.logger = logger;
    }

        /**
         * Delegates to the logger supplied at construction, which the no-argument constructor
         * leaves null.
         */
        public void debugString(String inMessage) {
            logger.debugString(inMessage);

        }

        public void infoString(String inMessage) {
            logger.infoString(inMessage);
        }

        @Override
        public void errorString(String inMessage) {
            logger.errorString(inMessage);
        }

    public void debugString(String inMessage, Class inClass) {
        getLogger(inClass).debugString(inMessage);
    }

    public void infoString(String inMessage, Class inClass) {
        getLogger(inClass).infoString(inMessage);
    }

    public void errorString(String inMessage, Class inClass) {
        getLogger(inClass).errorString(inMessage);
    }

    /**
     * Creates a class's logger on its first use and returns the cached one afterwards.
     */
    private PGLogger getLogger(Class inClass) {
        PGLogger loggerFromMap = loggerMap.get(inClass);
        if (loggerFromMap == null) {
            PGLoggingResources loggingResources = new PGLoggingResources(inClass, ILoggerProvider.LoggingFacility.CONFIGURATION);
            loggerFromMap = loggingResources.logger();
            loggerMap.put(inClass, loggerFromMap);
        }
        return loggerFromMap;
    }
}
