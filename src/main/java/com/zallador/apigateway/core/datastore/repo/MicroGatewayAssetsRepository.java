/*
 * Repository for MicroGatewayAssets records that adds nothing to the inherited operations.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.microgateway.MicroGatewayAssets;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class MicroGatewayAssetsRepository extends GatewayElasticsearchRepository<MicroGatewayAssets>{

}
