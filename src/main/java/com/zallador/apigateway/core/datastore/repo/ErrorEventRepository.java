package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.event.ErrorEvent;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * DB layer for the Error event
 */
public class ErrorEventRepository extends GatewayElasticsearchRepository<ErrorEvent> {

}
