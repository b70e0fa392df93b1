// Stand-in for the host server's licence class (not served by any registry): only the members this project calls.
// Licence stand-in: it never reports a licensed feature.
package com.wm.app.b2b.server.lic;

/**
 * One component of the host's licence key. This stand-in host has no licence key, so every
 * feature of a component reads as not licensed.
 */
public class ComponentInfo {

    private final String componentName;

    public ComponentInfo(String componentName) {
        this.componentName = componentName;
    }

    public String getComponentName() {
        return componentName;
    }

    /** Always false: there is no licence key. */
    public boolean isPolicyManagementGatewayLicensed() {
        return false;
    }

    /** Always false: there is no licence key. */
    public boolean isPolicyManagementThreatProtectionLicensed() {
        return false;
    }
}
