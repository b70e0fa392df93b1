package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.event.LifecycleEvent;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * DB layer for the LifecycleEvent
 */
public class LifecycleEventRepository extends GatewayElasticsearchRepository<LifecycleEvent> { }
