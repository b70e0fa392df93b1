/*
 * Turns a Kubernetes deployment into the list of Istio mesh objects tied to it. For each related
 * service given at construction, it asks IstioObjectProviderFactory for that service's providers.
 * It then concatenates every provider's results in order.
 */
package com.zallador.apigateway.core.appmesh.k8s.client.convertors.istio;

import com.zallador.apigateway.appmesh.istio.ServiceMeshObject;
import com.zallador.apigateway.core.appmesh.k8s.client.convertors.K8AppMeshConvertor;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.util.ArrayList;
import java.util.List;

import me.snowdrop.istio.client.DefaultIstioClient;

public class IstioObjectConvertor implements K8AppMeshConvertor<Deployment, List<ServiceMeshObject>> {

    KubernetesClient k8Client;
    DefaultIstioClient istioClient;
    List<Service> k8Services;

    public IstioObjectConvertor(KubernetesClient client, List<Service> relatedServices) {
        // The Istio client is built from the Kubernetes client's configuration, so both send
        // requests with the same connection settings.
        this.istioClient = new DefaultIstioClient(client.getConfiguration());
        this.k8Client = client;
        this.k8Services = relatedServices;
    }

    @Override
    public List<ServiceMeshObject> convert(Deployment deployment) {
        List<ServiceMeshObject> serviceMeshObjects = new ArrayList<>();
        // An empty service list gives an empty result. The deployment-scoped providers run again
        // for every service, so one authorization policy or envoy filter can appear once per
        // service.
        for (Service service : k8Services) {
            List<IstioObjectProvider> providers = IstioObjectProviderFactory.getProviders(this.istioClient, service, deployment);
            for (IstioObjectProvider provider : providers) {
                serviceMeshObjects.addAll(provider.get());
            }
        }
        return serviceMeshObjects;
    }
}
