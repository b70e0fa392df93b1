package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.license.MonthlyAggregatedDetails;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * Repository for Monthly Aggregated Details.
 *
 */
public class LicenseMonthlyAggregatedDetails extends GatewayElasticsearchRepository<MonthlyAggregatedDetails> {

}
