/*
 * Converts a policy JSON payload by reading it into a Policy and running it through the
 * request-side policy transformer. The transformer is built from the utility provider's search
 * client, tenant info provider and password manager. The transformed result is written back to
 * JSON with null fields left out.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.core.migration.EvaluatePolicyMigrator;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class Policy103RequestTransformation implements IPolicyTransformationHelper
{


	@Override
	public String transformPolicy(String policyPayload, List<JsonNode> jsonObjects, TemplateAPIGatewayModel utilityProvider) throws IOException
	{
		ObjectMapper objectMapper = new ObjectMapper();
		Policy policy = objectMapper.readValue(policyPayload, Policy.class);
		// The transformer needs all three services from utilityProvider, so a null provider throws
		// here before any transformation runs.
		EvaluatePolicyMigrator.PolicyTransformerForRequest request = new EvaluatePolicyMigrator.PolicyTransformerForRequest(utilityProvider.getEsClient(),utilityProvider.getTenantInfoProvider(),utilityProvider.getPasswordManager());
		GatewayEntity.TransformationInfo<Policy> result = request.transform(policy, Collections.emptyList());
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		return objectMapper.writeValueAsString(result.getResult());
	}
	

}
