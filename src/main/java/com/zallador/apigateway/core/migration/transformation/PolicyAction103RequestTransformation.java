/*
 * Returns the policy action JSON exactly as it arrived, without reading the parent policy payload
 * or the utility provider, so a template that names this class gets its input back.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class PolicyAction103RequestTransformation implements IPolicyActionTransformationHelper {
	private static final PGLoggingResources LOG_RES =
			new PGLoggingResources(PolicyAction103RequestTransformation.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private final PGLogger logger = LOG_RES.logger();


	@Override
	public String transformPolicyAction(String policyActionJSON, String parentPolicyJSON, TemplateAPIGatewayModel utilityProvider) {
		String resp = policyActionJSON;

		return resp;
	}
}
