/*
 * Repository for Policy records; it adds only a public bean name constant to the inherited
 * behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class PolicyRepository extends GatewayElasticsearchRepository<Policy> {
    public static final String BEAN_NAME = "policyRepository";
}
