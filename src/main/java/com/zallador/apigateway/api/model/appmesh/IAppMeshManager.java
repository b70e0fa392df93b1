package com.zallador.apigateway.api.model.appmesh;

import java.util.List;

/**
 * Interface for querying information about App Mesh Configuration.
 * 
 */
public interface IAppMeshManager {

    /**
     * Fixed bean name for implementations of this interface; any code referring to the bean by
     * name depends on this exact string.
     */
    String BEAN_NAME = "appMeshManager";

    /**
     * Returns all App Mesh configurations.
     * 
     * @return App Mesh configurations.
     */
    List<AppMeshConfiguration> getAll();

    /**
     * Returns the App Mesh Deployment-API Map.
     *
     * @return the App Mesh Deployment-API Map.
     */
    DeploymentAPIMap getDeploymentAPIMap();

}
