/*
 * Repository for URLAliasSettings records, adding no members to the inherited behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.administration.URLAliasSettings;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class URLAlaisesRepository extends GatewayElasticsearchRepository<URLAliasSettings> {
}
