// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.audit.impl;

/**
 * The settings of one audit logger of the host: its name and whether it is enabled.
 */
public class AuditLoggerDefaultConfig {

    private final String name;
    private volatile boolean enabled;

    public AuditLoggerDefaultConfig(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
