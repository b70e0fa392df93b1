/*
 * Shared string constants for configuration file names, a property key and a relative
 * configuration directory path.
 */
package com.zallador.apigateway.config;

public final class ConfigurationConstants {

    private ConfigurationConstants() {
        // Throws so that even reflective instantiation fails.
        throw new IllegalStateException();
    }

    public static final String STR_LOCATION = "location";
    public static final String APIGATEWAY_HOME_URI_PROPERTY = "apigateway.home.uri";
    public static final String CONFIG_SOURCES_YAML = "config-sources.yml";
    public static final String CONFIGURATION_PATH = "resources/configuration/";
    public static final String CC_YAML = "cc-config.yml";
}
