package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.event.EGAlertInfo;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * DB layer for EG violation alert info
 */
public class EGViolationEventRepository extends GatewayElasticsearchRepository<EGAlertInfo> {
}
