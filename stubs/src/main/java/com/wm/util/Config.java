// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's server settings ("watt.*" keys).
 */
public class Config {

    private static final Map<String, String> PROPERTIES = new ConcurrentHashMap<>();

    /**
     * The value of the setting, or null when it is not set.
     */
    public static String getProperty(String key) {
        return key == null ? null : PROPERTIES.get(key);
    }

    /**
     * The value of the setting, or defaultValue when it is not set.
     */
    public static String getProperty(String defaultValue, String key) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The setting read as a boolean ("true" in any case), or defaultValue when it is not set.
     */
    public static boolean getBooleanProperty(boolean defaultValue, String key) {
        String value = getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** A copy of all settings. */
    public static Map<String, String> getProperties() {
        return new TreeMap<>(PROPERTIES);
    }

    public static void setProperty(String key, String value) {
        if (value == null) {
            PROPERTIES.remove(key);
        } else {
            PROPERTIES.put(key, value);
        }
    }
}
