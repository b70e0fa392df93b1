package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.APIDocument;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * Repository to capture APIDocument instances.
 */
public class APIDocumentsRepository extends GatewayElasticsearchRepository<APIDocument> {

}
