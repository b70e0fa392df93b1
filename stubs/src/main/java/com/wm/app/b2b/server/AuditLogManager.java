// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.time.Instant;

/**
 * The host's security audit log: one line per event (time, event type, result, user, message) on
 * the standard error stream, unless the System property {@code watt.server.audit.security.enabled}
 * is "false".
 */
public final class AuditLogManager {

    private AuditLogManager() {
    }

    public static void securityLog(String eventType, String message, String result) {
        if ("false".equalsIgnoreCase(System.getProperty("watt.server.audit.security.enabled"))) {
            return;
        }
        User user = InvokeState.getCurrentUser();
        System.err.println("[SECURITY] " + Instant.now() + " " + eventType + " " + result + " user="
                + (user == null ? "" : user.getName()) + " " + message);
    }
}
