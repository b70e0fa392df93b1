package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.jms.JMSConnectionAlias;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * DB layer for the Alias of JMS Connection alias.
 */
public class JMSSettingsRepository extends GatewayElasticsearchRepository<JMSConnectionAlias> {
}
