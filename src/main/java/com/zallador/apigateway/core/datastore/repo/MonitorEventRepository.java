/*
 * Typed repository for MonitorEvent records, adding nothing to the inherited
 * GatewayElasticsearchRepository behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.event.MonitorEvent;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class MonitorEventRepository extends GatewayElasticsearchRepository<MonitorEvent> {
}
