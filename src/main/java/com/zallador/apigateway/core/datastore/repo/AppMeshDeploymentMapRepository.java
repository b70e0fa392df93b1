/*
 * Repository for deployment-to-API maps, with inherited operations and a bean name constant.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.appmesh.DeploymentAPIMap;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class AppMeshDeploymentMapRepository extends GatewayElasticsearchRepository<DeploymentAPIMap> {

  /**
   * Lookups by name must use this exact string.
   */
  public static final String BEAN_NAME = "appMeshRDeploymentMapRepository";
}
