// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The host's server log. An entry is a message number of a facility (component) with its
 * arguments; it is written as "[facility.message] arguments", since no message catalogue is kept.
 */
public final class JournalLogger {

    private static final Logger LOG = Logger.getLogger("com.wm.util.JournalLogger");
    private static final Map<String, String[]> COMPONENTS = new ConcurrentHashMap<>();

    private JournalLogger() {
    }

    /** Registers a component of the log with its display name and the bundle of its facilities. */
    public static void registerComponent(String componentId, String componentName, String bundleName) {
        if (componentId != null) {
            COMPONENTS.put(componentId, new String[] {componentName, bundleName});
        }
    }

    public static void logError(int message, int facility, String... args) {
        log(Level.SEVERE, message, facility, args);
    }

    public static void logInfo(int message, int facility, String... args) {
        log(Level.INFO, message, facility, args);
    }

    public static void logDebug(int message, int facility, String... args) {
        log(Level.FINE, message, facility, args);
    }

    public static void logDebugPlus(int message, int facility, String... args) {
        log(Level.FINER, message, facility, args);
    }

    private static void log(Level level, int message, int facility, String[] args) {
        if (LOG.isLoggable(level)) {
            LOG.log(level, "[" + facility + "." + message + "] " + (args == null ? "" : String.join(" ", Arrays.asList(args))));
        }
    }
}
