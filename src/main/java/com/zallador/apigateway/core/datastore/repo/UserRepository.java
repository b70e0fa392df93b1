/*
 * Repository for User records, adding no members to the inherited behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class UserRepository extends GatewayElasticsearchRepository<User> {
}
