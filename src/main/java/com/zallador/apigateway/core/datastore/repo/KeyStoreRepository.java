/*
 * Repository for key stores, relying only on inherited Elasticsearch operations.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class KeyStoreRepository extends GatewayElasticsearchRepository<KeyStore> { }
