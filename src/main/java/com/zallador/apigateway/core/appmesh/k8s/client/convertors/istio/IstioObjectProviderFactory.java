/*
 * Builds the fixed set of four Istio lookups for one service and deployment pair. Virtual services
 * and destination rules are matched against the service, while authorization policies and envoy
 * filters are matched against the deployment. The list order (virtual service, destination rule,
 * authorization, envoy filter) becomes the order of objects within each service's block of the
 * convertor's output.
 */
package com.zallador.apigateway.core.appmesh.k8s.client.convertors.istio;

import com.zallador.apigateway.core.appmesh.k8s.client.convertors.istio.providers.AuthorizationRuleProvider;
import com.zallador.apigateway.core.appmesh.k8s.client.convertors.istio.providers.DestinationRuleProvider;
import com.zallador.apigateway.core.appmesh.k8s.client.convertors.istio.providers.EnvoyFiltersProvider;
import com.zallador.apigateway.core.appmesh.k8s.client.convertors.istio.providers.VirtualServiceProvider;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.apps.Deployment;

import java.util.ArrayList;
import java.util.List;

import me.snowdrop.istio.client.DefaultIstioClient;

public class IstioObjectProviderFactory {

    /**
     * Private constructor: the class is used only through its static method.
     */
    private IstioObjectProviderFactory() {
    }

    /**
     * Returns a new list on each call; the providers are only constructed here, and no cluster
     * query happens until each provider's get is called.
     */
    public static List<IstioObjectProvider> getProviders(DefaultIstioClient client, Service service,
                                                         Deployment deployment) {

        List<IstioObjectProvider> providers = new ArrayList<>();
        VirtualServiceProvider virtualServiceProvider = new VirtualServiceProvider(client, service);
        providers.add(virtualServiceProvider);
        DestinationRuleProvider destinationRuleProvider = new DestinationRuleProvider(client, service);
        providers.add(destinationRuleProvider);
        AuthorizationRuleProvider authorizationRuleProvider = new AuthorizationRuleProvider(client, deployment);
        providers.add(authorizationRuleProvider);
        EnvoyFiltersProvider envoyFiltersProvider = new EnvoyFiltersProvider(client, deployment);
        providers.add(envoyFiltersProvider);

        return providers;
    }
}
