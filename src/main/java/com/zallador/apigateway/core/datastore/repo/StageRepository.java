/*
 * Repository for Stage records; it adds only a public bean name constant to the inherited
 * behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.stage.Stage;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class StageRepository extends GatewayElasticsearchRepository<Stage> {
    public static final String BEAN_NAME = "stageRepository";
}
