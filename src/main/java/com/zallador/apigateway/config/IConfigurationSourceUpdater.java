package com.zallador.apigateway.config;

import com.zallador.apigateway.config.models.APIGatewayConfig;

/**
 * Writes relevant changes in APIGatewayConfig object to the configuration source.
 */
public interface IConfigurationSourceUpdater {

    /**
     * Called once per selected source with the full configuration object.
     */
    void update(APIGatewayConfig apiGatewayConfig) throws Exception;

}
