/*
 * Repository for RegisteredApplication records, adding no members to the inherited behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.application.RegisteredApplication;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class RegisteredApplicationRepository extends GatewayElasticsearchRepository<RegisteredApplication> {
}
