/*
 * Repository for Promotion records; it adds only a public bean name constant to the inherited
 * behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.stage.Promotion;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class PromotionRepository extends GatewayElasticsearchRepository<Promotion> {
    public static final String BEAN_NAME = "promotionRepository";
}
