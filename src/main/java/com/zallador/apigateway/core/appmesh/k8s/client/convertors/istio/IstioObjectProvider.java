package com.zallador.apigateway.core.appmesh.k8s.client.convertors.istio;

import com.zallador.apigateway.appmesh.istio.ServiceMeshObject;

import java.util.List;

/**
 * Used to get istio related objects
 */
public interface IstioObjectProvider {
    /**
     * Returns the matching objects. The providers here log lookup failures and return what they
     * collected instead of throwing.
     */
    List<ServiceMeshObject> get();
}
