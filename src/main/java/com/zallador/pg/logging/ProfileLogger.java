package com.zallador.pg.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs how long gateway operations take, when profiling is switched on (configuration
 * "profileLogger", property "activate").
 */
public final class ProfileLogger {

    private static final Logger LOGGER = LogManager.getLogger("com.zallador.pg.profile");

    private static volatile boolean enableProfiling;

    private ProfileLogger() {
    }

    public static boolean isEnableProfiling() {
        return enableProfiling;
    }

    public static void setEnableProfiling(boolean enable) {
        enableProfiling = enable;
    }

    /**
     * Logs the time spent since startMillis under the operation name, when profiling is on.
     */
    public static void log(String operation, long startMillis) {
        if (enableProfiling) {
            LOGGER.info("{} took {} ms", operation, System.currentTimeMillis() - startMillis);
        }
    }
}
