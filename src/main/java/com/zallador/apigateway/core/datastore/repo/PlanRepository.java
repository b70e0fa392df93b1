/*
 * Repository for Plan records; it adds only a public bean name constant to the inherited
 * behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.packages.Plan;

public class PlanRepository extends GatewayElasticsearchRepository<Plan> {
    public static final String BEAN_NAME = "planRepository";
}
