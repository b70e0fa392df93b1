/*
 * Looks up a Kubernetes Deployment through the fabric8 client and pairs it with the Services in
 * the same namespace whose selectors fit the deployment's match labels. It also builds a Service's
 * in-cluster DNS name and checks whether any Service's pods carry an istio-proxy container.
 * getDeployment wraps the deployment in a DeploymentServiceMap and fills it through getK8Services,
 * while isServiceMeshProxyPresent calls getPod once per Service and inspects only that pod. Every
 * method is static and uses the client the caller passes in, and the class keeps no state apart
 * from its logger.
 */
package com.zallador.apigateway.core.appmesh.k8s.client.service;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServiceList;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class that assists in matching the kubernetes deployment and service as needed in the Mesh handling.
 *
 */
public final class KubernetesServiceDeploymentMatch {
    public static final ILoggingResources logRes = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(KubernetesServiceDeploymentMatch.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    public static final ILogger logger = logRes.logger();

    private KubernetesServiceDeploymentMatch() {
        // No implementation needed.
    }

    /**
     * Returns null when no deployment of that name exists in the namespace. Otherwise the returned
     * map gets the list from getK8Services, which may be empty.
     */
    public static DeploymentServiceMap getDeployment(KubernetesClient client, String deploymentName, String namespace) {
        Deployment deployment = client.apps().deployments().inNamespace(namespace).withName(deploymentName).get();

        if (deployment == null) {
            return null;
        }

        DeploymentServiceMap returnObject = new DeploymentServiceMap(deployment);

        List<Service> serviceList = getK8Services(client, deployment);

        returnObject.setServiceList(serviceList);

        return returnObject;
    }

    /**
     * Example: with match labels {app=web, tier=front}, a Service selecting {app=web} is kept, but
     * one selecting {app=web, env=prod} is not. Services without a selector are skipped. If the
     * deployment has no match labels, the result is an empty list.
     */
    public static List<Service> getK8Services(KubernetesClient client, Deployment deployment) {

        List<Service> returnServices = new ArrayList<>();

        ServiceList serviceList = client.services().inNamespace(deployment.getMetadata().getNamespace()).list();
        List<Service> items = serviceList.getItems();

        Map<String, String> deploymentLabels = deployment.getSpec().getSelector().getMatchLabels();
        if (deploymentLabels != null && !deploymentLabels.isEmpty()) {
            for (Service item : items) {
                Map<String, String> serviceSelector = item.getSpec().getSelector();

                if (serviceSelector == null) {
                    continue;
                }
                Set<Map.Entry<String, String>> entries = serviceSelector.entrySet();
                // Subset test: every selector entry must appear among the deployment's match
                // labels with the same value. Extra labels on the deployment side do not matter.
                if (deploymentLabels.entrySet().containsAll(entries)) {
                    logger.debugString(() ->
                            "Adding service " + item.getMetadata().getName() + " matching the deployment selector label.");
                    returnServices.add(item);
                }
            }
        }

        return returnServices;
    }

    /**
     * Example: Service "orders" in namespace "shop" gives "orders.shop.svc.cluster.local", using
     * the fixed cluster domain suffix.
     */
    public static String getClusterDNSName(Service service) {
        ObjectMeta metadata = service.getMetadata();
        String serviceName = metadata.getName();
        String namespace = metadata.getNamespace();
        return serviceName + '.' + namespace + '.' + "svc.cluster.local";
    }

    /**
     * Returns true at the first Service whose sampled pod has a container named istio-proxy,
     * compared ignoring case. Services with no pod or no containers are passed over, and an empty
     * list gives false.
     */
    public static boolean isServiceMeshProxyPresent(List<Service> services, KubernetesClient client) {

        for (Service service : services) {
            Pod pod = getPod(service, client);
            if (pod == null) {
                continue;
            }

            List<Container> containers = pod.getSpec().getContainers();

            if (containers == null || containers.isEmpty()) {
                continue;
            }

            boolean resultFromASinglePod = containers.stream().
                    anyMatch(x -> "istio-proxy".equalsIgnoreCase(x.getName()));

            if (resultFromASinglePod) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the pods in the Service's namespace that carry all of its selector labels and returns
     * the first one in the order the API returns them, or null when none match.
     */
    public static Pod getPod(Service service, KubernetesClient client) {
        Map<String, String> labels = service.getSpec().getSelector();
        PodList podList = client.pods().inNamespace(service.getMetadata().getNamespace())
                .withLabels(labels).list();
        return podList.getItems().stream().findFirst().orElse(null);
    }
}
