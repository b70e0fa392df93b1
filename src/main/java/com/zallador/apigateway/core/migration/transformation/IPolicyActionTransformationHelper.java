/*
 * Declares converting a policy action's JSON string for a requested version.
 */
package com.zallador.apigateway.core.migration.transformation;

public interface IPolicyActionTransformationHelper {

    public String transformPolicyAction(String actionAssetAsString, String requestVersion, TemplateAPIGatewayModel apiGatewayModel);
}
