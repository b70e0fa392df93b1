// Stand-in for the host's audit API (not served by any registry): only the members this project calls.
package com.webmethods.sc.auditing.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;

/**
 * Gives audit loggers by name. The loggers write each record as one line (type name, context
 * stack and fields) to the java.util.logging logger "audit.<name>".
 */
public final class WmAuditingComponent {

    private static final LoggerProvider PROVIDER = new LoggerProvider();

    private WmAuditingComponent() {
    }

    public static LoggerProvider getLoggerProvider() {
        return PROVIDER;
    }

    public static final class LoggerProvider {
        private final Map<String, IWmAuditLogger> loggers = new ConcurrentHashMap<>();

        public IWmAuditLogger getAuditLogger(String name) {
            return loggers.computeIfAbsent(name, JulAuditLogger::new);
        }
    }

    private static final class JulAuditLogger implements IWmAuditLogger {
        private final Logger log;
        private final ThreadLocal<UUID[]> contextStack = new ThreadLocal<>();

        JulAuditLogger(String name) {
            this.log = Logger.getLogger("audit." + name);
        }

        @Override
        public void setContextStack(UUID[] stack) {
            contextStack.set(stack);
        }

        @Override
        public void logRecord(IWmAuditRecord record) {
            StringBuilder sb = new StringBuilder(record.getTypeName());
            UUID[] stack = contextStack.get();
            if (stack != null) {
                for (UUID id : stack) {
                    sb.append(' ').append(id);
                }
            }
            IWmAuditField[] fields = record.getAuditFields();
            if (fields != null) {
                for (IWmAuditField f : fields) {
                    Object v = f.getValue();
                    sb.append(' ').append(f.getTypeName()).append('=')
                            .append(v instanceof byte[] ? "byte[" + ((byte[]) v).length + "]" : String.valueOf(v));
                }
            }
            log.log(Level.INFO, sb.toString());
        }
    }
}
