// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.cache.config;

/**
 * Helpers for Ehcache settings of the host.
 */
public final class EhcacheConfigUtil {

    private EhcacheConfigUtil() {
    }

    /** The text without any whitespace (e.g. a list of Terracotta server URLs); null stays null. */
    public static String removeSpaces(String text) {
        return text == null ? null : text.replaceAll("\\s+", "");
    }
}
