/*
 * Kubernetes implementation of the app-mesh client, registered under the bean name appMeshClient.
 * Every operation first resolves a Kubernetes client for the configuration id through getClient,
 * which builds one from the stored configuration and caches it per id in a map shared by all
 * calls. getServices lists deployments in each configured namespace and converts them to Service
 * objects. getService, deploy and undeploy locate a deployment with its matching Kubernetes
 * services through KubernetesServiceDeploymentMatch, then convert it or hand it to
 * APIGWk8sDeployer.
 */
package com.zallador.apigateway.core.appmesh.k8s.client;

import com.zallador.apigateway.api.model.appmesh.AppMeshConfiguration;
import com.zallador.apigateway.api.model.appmesh.DeploymentData;
import com.zallador.apigateway.appmesh.Service;
import com.zallador.apigateway.core.appmesh.AppMeshException;
import com.zallador.apigateway.core.appmesh.client.AppMeshUtils;
import com.zallador.apigateway.core.appmesh.client.IAppMeshClient;
import com.zallador.apigateway.core.appmesh.k8s.client.convertors.DeploymentConvertor;
import com.zallador.apigateway.core.appmesh.k8s.client.convertors.EndpointConvertor;
import com.zallador.apigateway.core.appmesh.k8s.client.convertors.istio.IstioObjectConvertor;
import com.zallador.apigateway.core.appmesh.k8s.client.service.DeploymentServiceMap;
import com.zallador.apigateway.core.appmesh.k8s.client.service.KubernetesServiceDeploymentMatch;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentList;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class APIGWK8Client implements IAppMeshClient {
    public static final String BEAN_NAME = "appMeshClient";
    private static final ILoggingResources logRes = ConfigProvider.getInstance()
    .getLoggingProvider()
    .getLoggingResources(
            APIGWK8Client.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = logRes.logger();
    private static final String CONFIG_ID = "ConfigID: ";
    private static String LOGHDR = "AppMesh: ";
    @Override
    public Collection<Service> getServices(String configID) {
    	logger.debugString(()->LOGHDR+"getServices() ConfigID: " + configID);
        List<Service> services = new ArrayList<>();
        List<String> nameSpacesToQuery = getNameSpacesToQuery(configID);
        KubernetesClient client = getClient(configID);
        logger.debugString(()->LOGHDR+"getServices(): Connecting to: " + client.getMasterUrl());
         for (String namespace : nameSpacesToQuery) {
            try {
                DeploymentList deploymentList = client.apps().deployments().inNamespace(namespace).list();
                if (deploymentList == null) {
                	logger.debugString(()->LOGHDR+"getServices(): No deployments found in namespace:" + namespace);
                    continue;
                }

                deploymentList.getItems()
                        .forEach(deployment -> services.add(new DeploymentConvertor(true).convert(deployment)));

            } catch (Exception e) {
            	logger.debugString(()->LOGHDR+"Error occured while getting deployments from the Kubernetes environment."
            			+ e.getMessage());
            	throw new AppMeshException(APIGWK8Client.class,"0300.311",namespace);
            }
        }
        logger.debugString(()->LOGHDR+ "getServices() number of services: " + services.size());
        return services;
    }

    /**
     * Builds one detailed Service for the named deployment and throws error 0300.308 when the
     * deployment is not found.
     */
    public Service getService(String configID, String name, String namespace) {
    	logger.debugString(()->LOGHDR+ "getService(): ConfigID: " + configID);
        KubernetesClient client = getClient(configID);
        return getService(client, getDeploymentServiceMap(client, name, namespace));
    }

    @Override
    public void deploy(String configID, DeploymentData deploymentData) {
    	logger.debugString(()->LOGHDR+"deploy(): ConfigID: " + configID);
        KubernetesClient client = getClient(configID);
        DeploymentServiceMap deployment = KubernetesServiceDeploymentMatch.getDeployment(
                client,
                deploymentData.getDeploymentName(),
                deploymentData.getNamespace());

        APIGWk8sDeployer k8sDeploy = new APIGWk8sDeployer(deployment, client);
        k8sDeploy.deployMicrogatewayWithConfigMap(deploymentData);
    }

    @Override
    public void undeploy(String configID, String name, String namespace) {
    	logger.debugString(()->LOGHDR+"undeploy(): ConfigID: " + configID);
        KubernetesClient client = getClient(configID);
        DeploymentServiceMap deployment = getDeploymentServiceMap(client, name, namespace);
        APIGWk8sDeployer k8sDeploy = new APIGWk8sDeployer(deployment, client);
        k8sDeploy.undeploy();
    }

    /**
     * Turns a null match into AppMeshException 0300.308, which carries the name and namespace.
     */
    private DeploymentServiceMap getDeploymentServiceMap(KubernetesClient client, String name, String namespace) {
        DeploymentServiceMap deployment = KubernetesServiceDeploymentMatch.getDeployment(client, name, namespace);
        if (deployment == null) {
            logger.debugString(()->LOGHDR + "Cannot find a deployment with the name "+ name + "in the namespace " + namespace);
            throw new AppMeshException(APIGWK8Client.class,"0300.308",name,namespace);
        }

        return deployment;
    }

    /**
     * Converts the deployment first, then appends the endpoints derived from each matched
     * Kubernetes Service. When the matched services have a service-mesh proxy, the Service is
     * flagged and the Istio objects for the deployment are added too.
     */
    private Service getService(KubernetesClient client, DeploymentServiceMap deploymentServiceMap) {

        Deployment deployment = deploymentServiceMap.getDeployment();
        Service service = new DeploymentConvertor(false).convert(deployment);
        logger.debugString(()->LOGHDR + "getService() " + service.getApiName() + ", namespace: " + service.getNamespace());
        List<io.fabric8.kubernetes.api.model.Service> serviceList = deploymentServiceMap.getServiceList();
        
        
        
        // A fresh EndpointConvertor is built for each Kubernetes Service, and all results are
        // appended to the same endpoint list, so two matched services contribute both of their
        // endpoint sets.
        serviceList.forEach(k8Service -> {
            EndpointConvertor convertor = new EndpointConvertor(client, deployment);
            service.getEndpoints().addAll(convertor.convert(k8Service));
        });
        if (KubernetesServiceDeploymentMatch.isServiceMeshProxyPresent(serviceList, client)) {
            service.setDoesHaveServiceMeshProxy(true);
            IstioObjectConvertor istioObjectConvertor = new IstioObjectConvertor(client, serviceList);
            service.getServiceMeshObjects().addAll(istioObjectConvertor.convert(deployment));
        }
        logger.debugString(()->LOGHDR+ "getService() returned endpoints: " + service.getEndpoints());
        return service;
    }

    /**
     * Throws NotFoundException when no configuration exists for the id. A null or empty namespace
     * list falls back to the single namespace default. For example, [] gives [default], while [a,
     * b] is returned as it is.
     */
    private List<String> getNameSpacesToQuery(String configID) {
        AppMeshConfiguration entity = AppMeshUtils.getAppMeshManager().getEntity(configID);
        if (entity == null) {
            throw new NotFoundException("Configuration - " + configID + " not found");
        }

        if (entity.getNameSpaces() != null && entity.getNameSpaces().isEmpty() == false) {
            return entity.getNameSpaces();
        } else {
            return Collections.singletonList("default");
        }
    }

    // Kubernetes clients cached per configuration id
    private Map<String, KubernetesClient> k8Clients = new ConcurrentHashMap<>();

    /**
     * Blank ids are rejected with IllegalArgumentException before any lookup. On a cache miss,
     * AppMeshConfigConverter builds the client settings from the stored configuration entity, and
     * an IOException there becomes AppMeshException 0300.307.
     */
    private KubernetesClient getClient(String configID) {

        if (CollectionUtils.eitherNullOrEmpty(configID)) {
            throw new IllegalArgumentException("Config ID is empty. Not able to create K8S client");
        }
        KubernetesClient kubernetesClient = k8Clients.get(configID);
        if (kubernetesClient != null) {
            return kubernetesClient;
        }

        Config config;

        try {
            config = AppMeshUtils.getAppMeshConfigConverter().getConfig(AppMeshUtils.getAppMeshManager()
                    .getEntity(configID));
        } catch (IOException e) {
        	logger.debugString(()->LOGHDR+ "Error occured while creating Kubernetes client."
                    + "Reason:" + e.getMessage());
            throw new AppMeshException(APIGWK8Client.class,"0300.307", e);
        }

        kubernetesClient = new DefaultKubernetesClient(config);
        // putIfAbsent keeps any entry already present, and that cached client is returned instead
        // of the newly built one.
        KubernetesClient existing = k8Clients.putIfAbsent(configID, kubernetesClient);
        // Another thread stored a client for this id first, so the client just built is closed and
        // the stored one is shared, leaving a single open client per id.
        if (existing != null) {
            kubernetesClient.close();
            return existing;
        }
        return kubernetesClient;

    }

}
