/*
 * Elasticsearch-backed repository for access control lists, relying on the inherited base
 * operations.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.team.AccessControlList;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * DB layer for the Access Control List
 */
public class AccessControlListRepository extends GatewayElasticsearchRepository<AccessControlList> {

    /**
     * Bean name, spelled with a capital first letter; lookups must match it exactly.
     */
    public static final String BEAN_NAME = "AccessControlListRepository";
}
