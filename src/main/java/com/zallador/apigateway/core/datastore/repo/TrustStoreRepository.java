/*
 * Repository for TrustStore records, adding no members to the inherited behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class TrustStoreRepository extends GatewayElasticsearchRepository<TrustStore> {
}
