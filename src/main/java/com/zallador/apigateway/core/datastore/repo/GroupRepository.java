package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * DB layer for the Group
 */
public class GroupRepository extends GatewayElasticsearchRepository<Group> {
}
