/*
 * Repository for gateway scopes, inheriting all data operations and exposing a bean name.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class GatewayScopeRepository extends GatewayElasticsearchRepository<GatewayScope> {

    //Spring bean mapping name
    public static final String BEAN_NAME = "gatewayScopeRepository";

}
