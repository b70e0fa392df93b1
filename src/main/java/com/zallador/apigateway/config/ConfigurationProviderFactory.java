package com.zallador.apigateway.config;

import com.zallador.apigateway.config.models.ConfigurationSource;
import com.zallador.apigateway.config.providers.PropertiesFileConfigurationProvider;
import com.zallador.apigateway.config.providers.YAMLFileConfigurationProvider;

/**
 * Factory class for creating IConfigurationProvider classes for different types of ConfigurationSource objects.
 */
public final class ConfigurationProviderFactory {

    private ConfigurationProviderFactory() {
    }

    /**
     * Returns IConfigurationProvider objects appropriate to the configurationSource type passed.
     *
     * @param configurationSource configurationSource for which the IConfigurationProvider should be retrieved.
     * @return IConfigurationProvider object for the particular ConfigurationSource object.
     */
    public static IConfigurationProvider getProvider(final ConfigurationSource configurationSource, final IConfigurationLogger logger) {
        switch (configurationSource.getType()) {
            case YAML:
            case CC_YAML:
                return new YAMLFileConfigurationProvider(logger);
            case PROPERTIES:
                return new PropertiesFileConfigurationProvider(logger);
            default:
                return null;
        }
    }
}
