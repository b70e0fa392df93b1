// Stand-in for the host's static logger (not served by any registry): only the members this project calls.
package com.webmethods.core.util;

/** Static logging to java.util.logging under the name "com.webmethods.core". */
public final class Logger {

    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.webmethods.core");

    private Logger() {
    }

    public static void info(String message) {
        LOG.info(message);
    }

    public static void warn(String message) {
        LOG.warning(message);
    }
}
