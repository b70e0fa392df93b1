// Stand-in for the host server's licence class (not served by any registry): only the members this project calls.
// Licence stand-in: it always answers "no key".
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;

/**
 * Licence key helpers of the host. This stand-in host has no licence key.
 */
public final class LicUtil {

    private LicUtil() {
    }

    /** The settings of the named component in the licence key: null, there is no key. */
    public static IData getComponentInfo(String componentName) {
        return null;
    }

    /** The path of the licence key file: null, there is no key. */
    public static String getLicenseKeyFile() {
        return null;
    }
}
