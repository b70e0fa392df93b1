/*
 * Repository for PublishInfo records; it adds only a public bean name constant to the inherited
 * behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.publishApi.PublishInfo;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class PublishInfoRepository extends GatewayElasticsearchRepository<PublishInfo> {
    public static final String BEAN_NAME = "publishInfoRepository";
}
