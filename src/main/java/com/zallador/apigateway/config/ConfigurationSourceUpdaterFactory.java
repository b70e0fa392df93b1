package com.zallador.apigateway.config;

import com.zallador.apigateway.config.models.ConfigurationSource;
import com.zallador.apigateway.config.source.updaters.PropertiesFileConfigurationSourceUpdater;
import com.zallador.apigateway.config.source.updaters.YAMLFileConfigurationSourceUpdater;

/**
 * Factory class to create IConfigurationSourceUpdater for different types of ConfigurationSource object.
 */
final class ConfigurationSourceUpdaterFactory {

    private ConfigurationSourceUpdaterFactory() {
    }

    /**
     * Get the IConfigurationSourceUpdater object corresponding to passed ConfigurationSource object
     *
     * @param configurationSource ConfigurationSource object, for which IConfigurationSourceUpdater is needed
     * @return Respective IConfigurationSourceUpdater object, else <code>null</code> if no appropriate object is found
     */
    static IConfigurationSourceUpdater getConfigurationSourceUpdater(final ConfigurationSource configurationSource,
            final IConfigurationLogger logger) {
        switch (configurationSource.getType()) {
            case YAML:
            case CC_YAML:
                return new YAMLFileConfigurationSourceUpdater(configurationSource, logger);
            case PROPERTIES:
                return new PropertiesFileConfigurationSourceUpdater(configurationSource, logger);
            default:
                return null;
        }
    }
}
