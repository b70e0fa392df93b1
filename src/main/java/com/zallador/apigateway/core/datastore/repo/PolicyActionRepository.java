/*
 * Repository for PolicyAction records, adding no members to the inherited behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class PolicyActionRepository extends GatewayElasticsearchRepository<PolicyAction> {

}
