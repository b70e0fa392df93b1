// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.audit.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.app.audit.impl.AuditLoggerDefaultConfig;

/**
 * The host's audit logger settings. Each logger is enabled unless the System property
 * {@code watt.server.audit.logger.<name>.enabled} is "false".
 */
public class AuditConfigurator {

    private static final AuditConfigurator INSTANCE = new AuditConfigurator();

    private final Map<String, AuditLoggerDefaultConfig> loggers = new ConcurrentHashMap<>();

    public static AuditConfigurator instance() {
        return INSTANCE;
    }

    /** The settings of the named logger; null for a null name. */
    public AuditLoggerDefaultConfig getAuditLogger(String loggerName) {
        if (loggerName == null) {
            return null;
        }
        return loggers.computeIfAbsent(loggerName, name -> new AuditLoggerDefaultConfig(name,
                !"false".equalsIgnoreCase(System.getProperty("watt.server.audit.logger." + name + ".enabled"))));
    }
}
