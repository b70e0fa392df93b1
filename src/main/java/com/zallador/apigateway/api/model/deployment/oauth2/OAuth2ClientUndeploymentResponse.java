/*
 * Adds no members to ConsumerApplicationRemoveResponse; it gives OAuth2 client undeployment its
 * own response type.
 */
package com.zallador.apigateway.api.model.deployment.oauth2;

import com.zallador.apigateway.api.model.deployment.ConsumerApplicationRemoveResponse;

public class OAuth2ClientUndeploymentResponse extends ConsumerApplicationRemoveResponse {
   
}
