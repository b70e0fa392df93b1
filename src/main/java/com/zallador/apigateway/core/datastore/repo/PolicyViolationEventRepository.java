/*
 * Repository for PolicyViolationEvent records, adding no members to the inherited behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.event.PolicyViolationEvent;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class PolicyViolationEventRepository extends GatewayElasticsearchRepository<PolicyViolationEvent> {

}
