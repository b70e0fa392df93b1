/*
 * Repository for OAuth2Scope records that adds only a public bean name constant to the inherited
 * behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class OAuth2ScopeRepository extends GatewayElasticsearchRepository<OAuth2Scope> {
    public static final String BEAN_NAME = "oauth2ScopeRepository";
}
