/*
 * Hands back the policy JSON unchanged, without looking at the referenced policy actions or the
 * utility provider.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public class Policy103To102ResponseTransformation implements IPolicyTransformationHelper {

	@Override
	public String transformPolicy(String policyJSON, List<JsonNode> refPolicyActions,TemplateAPIGatewayModel utilityProvider) {
		return policyJSON;
	}
}
