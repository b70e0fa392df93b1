package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.policy.EGPolicyIndexRepo;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * Data layer for the EG policy index
 */
public class EgPolicyListsRepository extends GatewayElasticsearchRepository<EGPolicyIndexRepo> {

}
