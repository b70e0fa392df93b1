/*
 * Repository for ISPackages records, with no behavior beyond the inherited base operations.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.administration.ISPackages;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class ISPackagesRepository extends GatewayElasticsearchRepository<ISPackages> {

}
