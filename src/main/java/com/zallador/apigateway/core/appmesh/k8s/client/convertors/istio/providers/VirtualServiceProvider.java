/*
 * Collects Istio virtual services related to the service, reading the v1alpha3 and v1beta1 APIs in
 * separate try blocks and appending matches from both to one list. The versions are matched
 * differently. For v1alpha3 the candidate hosts are the destination hosts of every HTTP route, and
 * for v1beta1 they are the virtual service's own hosts field. Both sets of candidates then go
 * through doesHostMatch.
 */
package com.zallador.apigateway.core.appmesh.k8s.client.convertors.istio.providers;

import com.zallador.apigateway.appmesh.istio.ServiceMeshObject;
import com.zallador.apigateway.core.appmesh.client.AppMeshUtils;
import com.zallador.apigateway.core.appmesh.k8s.client.convertors.istio.IstioObjectProvider;
import com.zallador.apigateway.core.appmesh.k8s.client.service.KubernetesServiceDeploymentMatch;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import io.fabric8.kubernetes.api.model.Service;

import java.util.ArrayList;
import java.util.List;

import me.snowdrop.istio.api.networking.v1alpha3.HTTPRoute;
import me.snowdrop.istio.api.networking.v1alpha3.HTTPRouteDestination;
import me.snowdrop.istio.client.DefaultIstioClient;

public class VirtualServiceProvider implements IstioObjectProvider {
    private static final ILoggingResources logRes = ConfigProvider.getInstance().getLoggingProvider()
                                                           .getLoggingResources(
                                                               VirtualServiceProvider.class
                                                               , ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = logRes.logger();
    private DefaultIstioClient client;
    private Service service;

    public VirtualServiceProvider(DefaultIstioClient client, Service service) {
        this.client = client;
        this.service = service;
    }

    @Override
    public List<ServiceMeshObject> get() {
        List<ServiceMeshObject> serviceMeshObjects = new ArrayList<>();

        try {
            client.v1alpha3VirtualService().list().getItems().stream().filter(x -> {
                List<String> hosts = new ArrayList<>();
                // If getHttp or getRoute returns null, iterating it throws inside the filter and
                // ends the v1alpha3 pass. Matches already added stay in the list, and the v1beta1
                // pass still runs.
                List<HTTPRoute> httpRoutes = x.getSpec().getHttp();
                for (HTTPRoute route : httpRoutes) {
                    List<HTTPRouteDestination> httpRouteDestinations = route.getRoute();
                    for (HTTPRouteDestination httpRouteDestination : httpRouteDestinations) {
                        hosts.add(httpRouteDestination.getDestination().getHost());
                    }
                }
                return doesHostMatch(this.service, hosts);
            }).forEach(vs -> {
                serviceMeshObjects.add(new ServiceMeshObject.Builder("Virtual Service"
                                                                     ).withName(vs.getMetadata().getName())
                                           .withYAMLSpecification(AppMeshUtils.convertToString(vs)).build());
            });
        } catch (Exception e) {
            logger.debugString(() -> ("Exception occured while obtaining the v1Alpha1 Virtual Services" +
                                      ".Reason:" + e));
        }


        try {
            // If the hosts list is null, doesHostMatch throws on isEmpty and this pass ends, but
            // earlier matches are kept.
            client.v1beta1VirtualService().list().getItems().stream().filter(x -> {
                List<String> hosts = x.getSpec().getHosts();
                return doesHostMatch(this.service, hosts);

            }).forEach(vs -> {
                serviceMeshObjects.add(new ServiceMeshObject.Builder("Virtual Service"
                                                                     ).withName(vs.getMetadata().getName())
                                           .withYAMLSpecification(AppMeshUtils.convertToString(vs)).build());
            });
        } catch (Exception e) {
            logger.debugString(() -> ("Exception occured while obtaining the v1Beta1 Virtual Services" +
                                      ".Reason:" + e));
        }

        return serviceMeshObjects;
    }

    private boolean doesHostMatch(Service service, List<String> hosts) {
        String clusterDNSName = KubernetesServiceDeploymentMatch.getClusterDNSName(service);
        String serviceName = service.getMetadata().getName();
        // A match needs at least one host equal to either the full cluster DNS name or the bare
        // service name; service "reviews", for example, matches hosts ["reviews"]. An empty list
        // never matches, and repeated hosts make no difference because only membership is tested.
        return !hosts.isEmpty() && (hosts.contains(clusterDNSName) || hosts.contains(serviceName));
    }
}
