/*
 * Collects Istio destination rules whose host equals the service's cluster DNS name. It queries
 * the v1alpha3 and then the v1beta1 API and appends matches from both to one list. Each API is
 * read in its own try block, so a failure in one still lets the other contribute.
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

import me.snowdrop.istio.client.DefaultIstioClient;

public class DestinationRuleProvider implements IstioObjectProvider {
    private static final ILoggingResources logRes = ConfigProvider.getInstance().getLoggingProvider()
                                                                   .getLoggingResources(
                                                                                        DestinationRuleProvider.class,
                                                                                        ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = logRes.logger();
    private DefaultIstioClient client;
    private Service service;

    public DestinationRuleProvider(DefaultIstioClient client, Service service) {
        this.client = client;
        this.service = service;
    }

    @Override
    public List<ServiceMeshObject> get() {
        List<ServiceMeshObject> serviceMeshObjects = new ArrayList<>();

        try {
            // Matching is exact string equality on the full DNS name, so a rule whose host is the
            // bare service name is not picked up here, unlike in VirtualServiceProvider.
            client.v1alpha3DestinationRule().list().getItems().stream().filter(x -> {
                String host = x.getSpec().getHost();
                return doesHostMatch(this.service, host);
            }).forEach(vs -> {
                serviceMeshObjects.add(new ServiceMeshObject.Builder("Destination Rule"
                                                                     ).withName(vs.getMetadata().getName())
                                           .withYAMLSpecification(AppMeshUtils.convertToString(vs)).build());
            });
        } catch (Exception e) {
            logger.debugString(() -> ("Exception occured while obtaining the v1Alpha1 Destination Rule" +
                                      ".Reason:" + e));
        }


        // Nothing removes duplicates across the two passes, so a rule returned by both API
        // versions is added once per version.
        try {
            client.v1beta1DestinationRule().list().getItems().stream().filter(x -> {
                String host = x.getSpec().getHost();
                return doesHostMatch(this.service, host);
            }).forEach(vs -> {
                serviceMeshObjects.add(new ServiceMeshObject.Builder("Destination Rule"
                                                                     ).withName(vs.getMetadata().getName())
                                           .withYAMLSpecification(AppMeshUtils.convertToString(vs)).build());
            });
        } catch (Exception e) {
            logger.debugString(() -> ("Exception occured while obtaining the v1Beta1 Destination Rule" +
                                      ".Reason:" + e));
        }

        return serviceMeshObjects;
    }

    /**
     * The expected name comes from KubernetesServiceDeploymentMatch. A rule with a null host never
     * matches instead of throwing, although a null spec would still throw inside the filter and
     * end that pass.
     */
    private boolean doesHostMatch(Service service, String host) {
        String clusterDNSName = KubernetesServiceDeploymentMatch.getClusterDNSName(service);
        return host != null && host.equals(clusterDNSName);
    }
}
