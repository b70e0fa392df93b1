/*
 * Repository for AppMesh configurations using inherited Elasticsearch operations and a fixed bean
 * name.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.appmesh.AppMeshConfiguration;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class AppMeshRepository extends GatewayElasticsearchRepository<AppMeshConfiguration> {

    public static final String BEAN_NAME = "appMeshRepository";
}
