package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.oauth2.ClientMetadataMapping;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * Repository to hold client metadata mapping details.
 */
public class ClientMetadataMappingRepository extends GatewayElasticsearchRepository<ClientMetadataMapping> {

}
