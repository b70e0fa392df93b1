package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.jms.JMSTrigger;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * DB layer for the JMSTrigger
 */
public class JMSTriggerRepository extends GatewayElasticsearchRepository<JMSTrigger> { }
