/*
 * Repository for ReverseMapEntry records; it adds only a public bean name constant to the
 * inherited behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.cache.ReverseMapEntry;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class ReverseMapRepository extends GatewayElasticsearchRepository<ReverseMapEntry> {
    public static final String BEAN_NAME = "reverseMapRepository";
}
