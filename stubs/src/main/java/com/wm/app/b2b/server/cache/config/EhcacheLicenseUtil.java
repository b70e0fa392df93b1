// Stand-in for the host server's licence class (not served by any registry): only the members this project calls.
// Licence stand-in: it always answers unlicensed.
package com.wm.app.b2b.server.cache.config;

/**
 * Licence checks for the host's distributed caching. This stand-in host has no licence key.
 */
public final class EhcacheLicenseUtil {

    private EhcacheLicenseUtil() {
    }

    /** Always false: there is no licence key. */
    public static boolean isBigMemoryLicensed() {
        return false;
    }
}
