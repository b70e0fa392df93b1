/*
 * Contract for a mesh client keyed by configuration id: list the discovered services, deploy from
 * deployment data, and undeploy a named deployment in a namespace.
 */
package com.zallador.apigateway.core.appmesh.client;

import com.zallador.apigateway.api.model.appmesh.DeploymentData;
import com.zallador.apigateway.api.model.appmesh.IAppMeshClientCommon;
import com.zallador.apigateway.appmesh.Service;

import java.io.IOException;
import java.util.Collection;

public interface IAppMeshClient extends IAppMeshClientCommon{

    Collection<Service> getServices(String configID) throws IOException;
    void deploy(String configID, DeploymentData deploymentData);
    void undeploy(String configID, String deploymentName, String nameSpace);
 
}
