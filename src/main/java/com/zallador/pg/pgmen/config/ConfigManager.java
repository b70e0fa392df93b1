package com.zallador.pg.pgmen.config;

/**
 * Scope key parsing for the runtime.
 */
public class ConfigManager extends BaseConfigManager {

    protected ConfigManager() {
    }

    /**
     * The local name of a "{namespace}localName" key; the whole key without a namespace.
     */
    public static String getLocalNameFromScopeKey(String key) {
        if (key == null) {
            return null;
        }
        int end = key.startsWith("{") ? key.indexOf('}') : -1;
        return end < 0 ? key : key.substring(end + 1);
    }
}
