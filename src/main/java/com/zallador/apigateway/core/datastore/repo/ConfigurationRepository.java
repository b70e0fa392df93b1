package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * DB layer for the Configuration
 */
public class ConfigurationRepository extends GatewayElasticsearchRepository<Configuration> {

}
