/*
 * Generic repository for any entity type T, adding no members.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class OAuth2Repository<T> extends GatewayElasticsearchRepository<T> {

}
