/*
 * Repository for PromotionSet records; it adds only a public bean name constant to the inherited
 * behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.stage.PromotionSet;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class PromotionSetRepository extends GatewayElasticsearchRepository<PromotionSet> {
    public static final String BEAN_NAME = "promotionSetRepository";
}
