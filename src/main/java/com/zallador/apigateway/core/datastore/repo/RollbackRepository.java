/*
 * Repository for Rollback records; it adds only a public bean name constant to the inherited
 * behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.stage.Rollback;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class RollbackRepository extends GatewayElasticsearchRepository<Rollback> {
    public static final String BEAN_NAME = "rollbackRepository";
}
