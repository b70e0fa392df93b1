/*
 * Declares one lookup of a Service by service, namespace and cluster name, which may fail with
 * IOException.
 */
package com.zallador.apigateway.api.model.appmesh;

import com.zallador.apigateway.appmesh.Service;

import java.io.IOException;

public interface IAppMeshClientCommon {

    public static final String BEAN_NAME = "appMeshClient";
    
    public Service getService(String serviceName, String namespaceName, String clusterName) throws IOException;

}
