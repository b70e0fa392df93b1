/*
 * Repository for aliases using the inherited Elasticsearch operations, registered under a fixed
 * bean name.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * DB layer for the Alias
 */

public class AliasRepository extends GatewayElasticsearchRepository<Alias> {
    public static final String BEAN_NAME = "aliasRepository";
}
