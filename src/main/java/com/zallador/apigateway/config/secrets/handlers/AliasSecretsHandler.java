/*
 * hideSecrets always returns true without storing anything, and retrieveSecrets leaves the
 * properties map untouched.
 */
package com.zallador.apigateway.config.secrets.handlers;

import com.zallador.apigateway.config.models.APIGatewayConfig;

import java.util.Map;

public class AliasSecretsHandler extends AbstractSecretsHandler {

	@Override
	public boolean hideSecrets(APIGatewayConfig apigw) {
		return true;
	}

	@Override
	public void retrieveSecrets(Map<String, String> properties) {
	}

}
