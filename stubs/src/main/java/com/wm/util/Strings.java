// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util;

/**
 * String helpers of the host.
 */
public final class Strings {

    private Strings() {
    }

    /** @return true when the string is null or has no characters */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
