/*
 * Repository for PerformanceMetrics records, adding no members to the inherited behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.event.PerformanceMetrics;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class PerformanceMetricsRepository extends GatewayElasticsearchRepository<PerformanceMetrics> {

}
