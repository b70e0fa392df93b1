package com.zallador.apigateway.config;

import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.ConfigurationSource;

/**
 * Reads configuration from a configuration source and maps them to APIGatewayConfig object.
 */
public interface IConfigurationProvider {
    /**
     * May return null; the loader then skips this source.
     */
    APIGatewayConfig get(ConfigurationSource configurationSource) throws Exception;
}
