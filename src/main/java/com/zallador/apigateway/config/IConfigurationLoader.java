/*
 * Contract for turning a list of configuration sources into one gateway configuration.
 */
package com.zallador.apigateway.config;

import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.ConfigurationSource;

import java.util.List;

/**
 * Loads configuration from configuration sources.
 */
public interface IConfigurationLoader {

    /**
     * Callers must handle any Exception an implementation throws.
     */
    APIGatewayConfig loadConfiguration(List<ConfigurationSource> configSources) throws Exception;
}
