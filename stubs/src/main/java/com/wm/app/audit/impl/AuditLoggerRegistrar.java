// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.audit.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which audit logger records each type of audit record; a type nobody registered goes to the logger
 * of the same name.
 */
public final class AuditLoggerRegistrar {

    private static final Map<String, String> LOGGERS = new ConcurrentHashMap<>();

    private AuditLoggerRegistrar() {
    }

    public static String getLoggerName(String typeName) {
        return typeName == null ? null : LOGGERS.getOrDefault(typeName, typeName);
    }
}
