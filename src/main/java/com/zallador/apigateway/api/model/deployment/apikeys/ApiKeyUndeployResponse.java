/*
 * Adds no members to ConsumerApplicationRemoveResponse; it gives API-key undeployment its own
 * response type.
 */
package com.zallador.apigateway.api.model.deployment.apikeys;

import com.zallador.apigateway.api.model.deployment.ConsumerApplicationRemoveResponse;

public class ApiKeyUndeployResponse extends ConsumerApplicationRemoveResponse {
    
}
