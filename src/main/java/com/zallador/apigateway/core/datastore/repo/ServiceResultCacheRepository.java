/*
 * Repository for cached service result data that adds nothing to the generic store behaviour it
 * inherits.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.serviceresultcache.ServiceResultCacheData;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class ServiceResultCacheRepository extends GatewayElasticsearchRepository<ServiceResultCacheData> {

}
