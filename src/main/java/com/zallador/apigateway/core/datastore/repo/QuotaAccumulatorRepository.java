/*
 * Repository for QuotaAccumulator records; it adds only a public bean name constant to the
 * inherited behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.packages.QuotaAccumulator;

public class QuotaAccumulatorRepository extends GatewayElasticsearchRepository<QuotaAccumulator> {
    public static final String BEAN_NAME = "quotaAccumulatorRepository";
}
