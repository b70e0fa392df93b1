/*
 * Repository of portal deployment entries; its empty body means every operation comes from the
 * extended base class.
 */
package com.zallador.apigateway.deployments;

import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.model.PortalDeploymentEntry;

public class PortalDeploymentRepository extends GatewayElasticsearchRepository<PortalDeploymentEntry> 
{

}
