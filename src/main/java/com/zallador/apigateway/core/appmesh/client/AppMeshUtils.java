/*
 * Static helpers for the app-mesh code. They fetch the app-mesh manager, config converter, client
 * and API manager by bean name from the shared ConfigProvider. They also read settings from the
 * first stored mesh configuration, serialize objects to YAML, pick a container port out of a
 * Kubernetes deployment, and map a deployment to a registered API id. No state is kept apart from
 * the logger, and each call looks its beans up again.
 */
package com.zallador.apigateway.core.appmesh.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.appmesh.AppMeshConfiguration;
import com.zallador.apigateway.api.model.appmesh.DeploymentKey;
import com.zallador.apigateway.core.appmesh.k8s.client.AppMeshConfigConverter;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.AppMeshManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerPort;
import io.fabric8.kubernetes.api.model.apps.Deployment;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Optional;

public final class AppMeshUtils {
    private static final ILoggingResources logRes = ConfigProvider.getInstance()
            .getLoggingProvider()
            .getLoggingResources(
                    AppMeshConfigConverter.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = logRes.logger(); 
    private AppMeshUtils() {}

    public static AppMeshManager getAppMeshManager() {
        return (AppMeshManager) ConfigProvider.getInstance().getBeanProvider().getBean("appMeshManager");
    }

    public static AppMeshConfigConverter getAppMeshConfigConverter() {
        return (AppMeshConfigConverter) ConfigProvider.getInstance().getBeanProvider().getBean("k8ConfigConverter");
    }

    public static IAppMeshClient getAppMeshClient() {
        return (IAppMeshClient) ConfigProvider.getInstance().getBeanProvider().getBean("appMeshClient");
    }

    /**
     * Returns the first entry of the manager's list, or null when that list is null or empty, so
     * callers must handle null.
     */
    public static AppMeshConfiguration getFirstAppMeshConfiguration() {
        List<AppMeshConfiguration> configurations = getAppMeshManager().getAll();
        if (configurations != null && !configurations.isEmpty()) {
            return configurations.get(0);
        }
        return null;
    }

    /**
     * Returns null when no configuration exists, and also when the first configuration's map has
     * no microgatewayPort key.
     */
    public static String getMicrogatewayPort() {
        AppMeshConfiguration firstAppMeshConfiguration = getFirstAppMeshConfiguration();
        if (firstAppMeshConfiguration == null) {
            return null;
        }
        return (String) firstAppMeshConfiguration.getConfiguration().get("microgatewayPort");
    }

    /**
     * A new YAML-backed Jackson mapper is built on each call. An IOException is only logged at
     * debug level, and whatever the writer holds is returned, so callers never see an exception.
     */
    public static String convertToString(Object target) {
        ObjectMapper om = new ObjectMapper(new YAMLFactory());
        StringWriter writer = new StringWriter();
        try {
            om.writeValue(writer, target);
        } catch (IOException e) {
        	logger.debugString(()->"Error occured during serializing Object."
                    + "Reason:" + e.getMessage());
        }

        return writer.toString();
    }

    /**
     * Takes the first container whose name equals containerName and returns the number of its
     * first declared port. Returns null when no container matches or the match has no ports. For
     * example, asking for container sidecar that declares 8080 and then 9090 gives 8080.
     */
    public static Integer getContainerPortFromDeployment(Deployment deployment, String containerName) {
        Optional<Container> containerOptional = deployment.getSpec().getTemplate().getSpec().getContainers().stream()
                .filter(x -> x.getName().equals(containerName)).findFirst();
        if (containerOptional.isPresent()) {
            Optional<ContainerPort> optionalContainerPort = containerOptional.get().getPorts().stream().findFirst();
            if (optionalContainerPort.isPresent()) {
                return optionalContainerPort.get().getContainerPort();
            }
        }
        return null;
    }

    /**
     * The literal ServiceNotFound is returned in two cases: when no API id is mapped for the name
     * and namespace key, and when the mapped id no longer resolves to an API in the API manager.
     * Callers therefore compare against that string, not null.
     */
    public static String getAPIForDeployment(String name, String namespace){
        DeploymentKey key = new DeploymentKey(name, namespace);
        String apiID = getAppMeshManager().getDeploymentMap(key.getKey());
        if(apiID == null){
            return "ServiceNotFound";
        }

        APIManager apiManager = ((APIManager) ConfigProvider.getInstance().getBeanProvider().getBean("apiManager"));
        GatewayAPI api = apiManager.getApi(apiID);
        if(api == null){
            return "ServiceNotFound";
        }
        return apiID;
    }

}
