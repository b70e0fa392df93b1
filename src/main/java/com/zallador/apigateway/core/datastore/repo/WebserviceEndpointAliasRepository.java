/*
 * Declares the Elasticsearch-backed repository for WebserviceEndpointAlias documents, with no
 * members of its own.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.jms.WebserviceEndpointAlias;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class WebserviceEndpointAliasRepository extends GatewayElasticsearchRepository<WebserviceEndpointAlias> {
}
