package com.zallador.apigateway.config;

import com.zallador.apigateway.config.models.APIGatewayConfig;

import java.util.Map;

/**
 * Every handler runs on each import; the import treats secrets as hidden when any handler reports
 * true.
 */
public interface IConfigurationSecretsHandler {

    /**
     * Hides the secrets of the provided config and returns whether secrets were hidden.
     */
    boolean hideSecrets(APIGatewayConfig apigw);

    void retrieveSecrets(Map<String, String> properties);

}
