/*
 * Reads and writes the gateway configuration.
 */
package com.zallador.apigateway.config;

import com.zallador.apigateway.config.models.APIGatewayConfig;

public interface IConfigurationParser {

    /**
     * Takes no source, so each implementation decides where to read.
     */
    APIGatewayConfig readConfig() throws Exception;

    void writeConfig(APIGatewayConfig config, boolean originREST) throws Exception;
}
