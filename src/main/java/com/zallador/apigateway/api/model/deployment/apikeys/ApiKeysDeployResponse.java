/*
 * Adds no members to ConsumerApplicationUpdateResponse; it gives API-key deployment its own
 * response type.
 */
package com.zallador.apigateway.api.model.deployment.apikeys;

import com.zallador.apigateway.api.model.deployment.ConsumerApplicationUpdateResponse;

public class ApiKeysDeployResponse extends ConsumerApplicationUpdateResponse {
   
}
