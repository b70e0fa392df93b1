/*
 * Turns a service found on an app mesh into a REST API in the gateway, and deploys or undeploys a
 * microgateway for that API on the mesh. apify collects distinct localhost URLs from the service's
 * endpoint ports and passes them to create. create builds a minimal REST definition, imports it
 * through the API manager and records the new API ID under the service's name and namespace.
 * deploy reads that recorded ID back, builds the config map data and hands it, with the
 * microgateway image, to the mesh client. So create must have run for a name and namespace before
 * deploy can succeed for them.
 */
package com.zallador.apigateway.core.appmesh;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.appmesh.AppMeshConfiguration;
import com.zallador.apigateway.api.model.appmesh.ConfigMapData;
import com.zallador.apigateway.api.model.appmesh.DeploymentData;
import com.zallador.apigateway.api.model.appmesh.DeploymentKey;
import com.zallador.apigateway.api.model.rest.Info;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.openapi.Server;
import com.zallador.apigateway.appmesh.Endpoint;
import com.zallador.apigateway.appmesh.Service;
import com.zallador.apigateway.core.appmesh.client.AppMeshUtils;
import com.zallador.apigateway.core.appmesh.k8s.client.AppMeshConfigConverter;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for working with an app mesh.
 *
 */
public final class AppMeshOperations {

    /**
     * Shared Jackson mapper, used only to turn the REST definition into the JSON text that the
     * importer reads.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(AppMeshConfigConverter.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = LOG_RES.logger();
    /**
     * Password manager bean, resolved once when the class loads; getPasswordFromPassman reads the
     * gateway password through it.
     */
    private static IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
    private static String apifyurl = "http://localhost:%s";
    private static String LOGHDR = "AppMesh: ";

    /**
     * Private constructor
     */
    private AppMeshOperations() {

    }

    /**
     * Build API and return API ID.
     *
     * @param service     service
     * @param clusterName cluster name
     * @return api ID if created, null if api already exists
     */
    public static String apify(Service service, String clusterName) {
        logger.debugString(() -> LOGHDR + "apify service " + service + ", cluster: " + clusterName);
        List<Endpoint> endpoints = service.getEndpoints();
        List<String> endpointsList = new ArrayList<>();

        // A null or empty endpoint list leaves endpointsList empty, and create then builds the API
        // with no servers.
        if ((endpoints != null) && (!endpoints.isEmpty())) {
            endpoints.forEach(endpoint -> {
                String endpointString = String.format(apifyurl, endpoint.getMicroservicePort());
                if (!endpointsList.contains(endpointString)) {
                    endpointsList.add(endpointString);
                }
            });
        }
        // Only JSON serialization failures are wrapped here, because create wraps import failures
        // itself. A null result means the API already existed or the service had no name.
        try {
            return create(clusterName, service.getName(), service.getNamespace(), endpointsList);
        } catch (JsonProcessingException e) {
            throw new AppMeshException(AppMeshOperations.class, e, "0300.304", e.getMessage());
        }
    }

    /**
     * Create a deployment on the App mesh.
     *
     * @param configId  config ID
     * @param apiName   API name
     * @param namespace App mesh namespace
     */
    public static void deploy(String configId, String apiName, String namespace) {
        logger.debugString(() -> LOGHDR + "deploy: " + configId + ", apiName: " + apiName + ", namespace: " + namespace);
        DeploymentData deploymentData = new DeploymentData();
        AppMeshConfiguration appMeshConfiguration = AppMeshUtils.getAppMeshManager().getEntity(configId);
        // The ID comes from the deployment map that create writes, keyed by name and namespace.
        // "ServiceNotFound" is treated the same as null, so this pair must have been apified
        // first.
        String apiID = AppMeshUtils.getAPIForDeployment(apiName, namespace);
        if ((apiID == null) || ("ServiceNotFound".equals(apiID))) {
            throw new AppMeshException(AppMeshOperations.class, "0300.312", apiName);
        }
        // The config map is built before the repo check, so a missing username or password fails
        // before a missing microgateway repo does.
        ConfigMapData configMapData = getConfigMapData(apiID, apiName, namespace, appMeshConfiguration);

        String microgatewayRepo = appMeshConfiguration.getMicrogatewayRepo();
        // The repo becomes the Docker image of the deployment; null or empty stops here, before
        // any client call.
        if ((microgatewayRepo == null) || (microgatewayRepo.isEmpty())) {
            throw new AppMeshException(AppMeshOperations.class, "0300.301");
        }
        deploymentData = deploymentData.withDeploymentName(apiName)
                .withConfigMapData(configMapData)
                .withDockerImage(microgatewayRepo);
        // The deployment is named after the API, so undeploy must be given the same apiName and
        // namespace to remove it.
        AppMeshUtils.getAppMeshClient().deploy(appMeshConfiguration.getId(), deploymentData);

    }

    /**
     * Delete a deployment on the App mesh.
     *
     * @param configId  config ID
     * @param apiName   API name
     * @param namespace App mesh namespace
     */
    public static void undeploy(String configId, String apiName, String namespace) {
        logger.debugString(() -> LOGHDR + "undeploy: " + configId + ", apiName: " + apiName);
        AppMeshConfiguration appMeshConfiguration = AppMeshUtils.getAppMeshManager().getEntity(configId);
        // As in deploy, the client receives the ID taken from the loaded configuration entity.
        AppMeshUtils.getAppMeshClient().undeploy(appMeshConfiguration.getId(), apiName, namespace);
    }

    /**
     * Create an API with the given endpoints and a root path.
     *
     * @param clusterName Original cluster name
     * @param apiName     Original API name
     * @param namespace   Original namespace name
     * @param endpoints   server URLs of the API
     * @return Id of the created API, or null if the API already exists or has no name
     * @throws JsonProcessingException json error
     */
    private static String create(String clusterName, String apiName, String namespace, List<String> endpoints)
            throws JsonProcessingException {
        // The existing mapping is checked first. Any ID other than "ServiceNotFound" means the API
        // was created earlier, so the method returns null without calling the gateway.
        String apiID = AppMeshUtils.getAPIForDeployment(apiName, namespace);
        logger.debugString(() -> LOGHDR + "create(): service " + apiName + ", namespace: " + namespace + ", endpoints: " + endpoints);

        if ((apiID != null) && (!"ServiceNotFound".equals(apiID))) {
            return null;
        }
        // A null name also returns null, after the lookup above has already run.
        if (apiName == null) {
            return null;
        }
        // The API manager is fetched from the bean configuration on each call.
        APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        GatewayAPI gatewayAPI = new GatewayAPI();
        gatewayAPI.setApiName(apiName);
        gatewayAPI.setType("rest");

        RestAPI restAPI = new RestAPI();

        // Servers
        if ((endpoints != null) && (!endpoints.isEmpty())) {
            // One Server per URL, kept in the order given.
            ArrayList<Server> servers = new ArrayList<>(endpoints.size());
            for (String endpoint : endpoints) {
                Server server = new Server();
                server.setUrl(endpoint);
                servers.add(server);
            }
            restAPI.setServers(servers);
        }

        // Paths
        Map<String, Path> paths = new HashMap<>(1);
        // A single root path "/" with an empty GET operation is the whole definition sent for
        // import.
        Path path = new Path();
        path.setDisplayName("/");
        Operation operation = new Operation();
        path.setGet(operation);
        paths.put("/", path);
        restAPI.setPaths(paths);

        // Info
        Info info = new Info();
        info.setTitle(apiName);
        // For example, cluster "c1" and namespace "ns" give "on cluster c1 in namespace ns".
        info.setDescription("on cluster " + clusterName + " in namespace " + namespace);
        restAPI.setInfo(info);

        // Properties
        Map<String, String> k8sPropertiesMap = new HashMap<>();
        // Cluster, service name and namespace reach the importer as k8s identifiers on the
        // context.
        k8sPropertiesMap.put("k8sClusterName", clusterName);
        k8sPropertiesMap.put("k8sServiceName", apiName);
        k8sPropertiesMap.put("k8sNamespace", namespace);

        gatewayAPI.setMaturityState("Beta");
        gatewayAPI.setApiDefinition(restAPI);

        // The importer receives the REST definition as JSON text through the context, and
        // createApi is given that context.
        String apiString = mapper.writeValueAsString(restAPI);
        ImporterContext context = new ImporterContext();
        context.setApiDefinition(apiString);
        context.setType("apigateway");
        context.setMaturityState("Beta");
        context.setApiName(apiName);
        // Every API created here gets version "1.0" and maturity "Beta".
        context.setApiVersion("1.0");
        context.setK8sIdentifiers(k8sPropertiesMap);

        try {
            APIResponse apiResponse = apiManager.createApi(ServiceType.REST, context);
            String responseID = apiResponse.getApi().getId();
            // The mapping is saved only after createApi returns. Later create and deploy calls
            // read this entry through getAPIForDeployment.
            DeploymentKey key = new DeploymentKey(apiName, namespace);
            AppMeshUtils.getAppMeshManager().saveDeploymentMap(key.getKey(), responseID);
            logger.debugString(() -> LOGHDR + "create(): return API ID: " + responseID);
            return responseID;
        } catch (Exception e) {
            // Any failure while importing, reading the new ID or saving the mapping is logged and
            // rethrown with key 0300.304. A failed import therefore saves no mapping.
            logger.error("0300.8889", new Object[]{"error while creating api - " + apiName + " for deployment :" + apiName + ", error " + e.getMessage()}, e);
            throw new AppMeshException(AppMeshOperations.class, e, "0300.304", e.getMessage());
        }
    }

    /**
     * Get a config map for the deployment
     *
     * @param apiId        The ID of the API
     * @param apiName      The name of the API.
     * @param namespace    The namespace for the deployment.
     * @param appMeshConfiguration appMeshConfiguration
     * @return ConfigMapData The data for the configmap
     */
    private static ConfigMapData getConfigMapData(String apiId, String apiName, String namespace, AppMeshConfiguration appMeshConfiguration) {
        Map<String, Object> configurationMap = appMeshConfiguration.getConfiguration();
        // An explicit apigatewayUrl in the configuration is used as is. Otherwise the fallback
        // chain below picks the URL.
        String url = (String) configurationMap.get("apigatewayUrl");
        if (url == null) {
            try {
                // local host fallback, replaced by a configured load balancer URL if there is one
                url = InetAddress.getLocalHost().getCanonicalHostName() + ":5555";
            } catch (UnknownHostException e) {
                logger.errorString(e::getMessage);
            }
            // The first HTTPS load balancer URL replaces the local host value; if there is none,
            // the first HTTP one does. With neither, the local host value stays in place.
            String[] loadBalancerHTTPSURLs = RuntimeHttpUtils.getLoadBalancer("httpsUrls");
            if ((loadBalancerHTTPSURLs != null) && (loadBalancerHTTPSURLs.length > 0)) {
                url = loadBalancerHTTPSURLs[0];
            } else {
                String[] loadBalancerHTTPURLs = RuntimeHttpUtils.getLoadBalancer("httpUrls");
                if ((loadBalancerHTTPURLs != null) && (loadBalancerHTTPURLs.length > 0)) {
                    url = loadBalancerHTTPURLs[0];
                }
            }
        }
        String username = (String) configurationMap.get("apigatewayUsername");
        // A username is required; null or empty stops the deploy with 0300.302.
        if ((username == null) || (username.isEmpty())) {
            throw new AppMeshException(AppMeshOperations.class, "0300.302");
        }
        // The value stored under apigatewayPassword is a key into the password manager, which
        // looks up the password with it.
        String passmanKey = (String) configurationMap.get("apigatewayPassword");

        String password = getPasswordFromPassman(passmanKey);
        String microgatewayPort = (String) configurationMap.get("microgatewayPort");
        if (microgatewayPort == null) {
            // The microgateway listens on port 7071 when the configuration sets none.
            microgatewayPort = "7071";
        }

        String logLevel = getLogLevelForMicrogateway();

        // The config map is named after the API, so "orders" gives "orders-configmap".
        return new ConfigMapData.ConfigMapDataBuilder()
                .withName(apiName + "-configmap")
                .withPort(microgatewayPort)
                .withNamespace(namespace)
                .withGatewayUrl(url)
                .withGatewayUser(username)
                .withGatewayPassword(password)
                .withApiId(apiId)
                .withApiNames(apiName)
                .withLogLevel(logLevel)
                .build();
    }

    /**
     * Translate the logger level to the log level which microgateways support
     *
     * @return Translated log level or null if the level is not supported
     */
    private static String getLogLevelForMicrogateway() {
        // The setting is upper-cased, so "debug" matches DEBUG. Any other value, such as "FATAL",
        // returns null, and the builder receives that null as the log level.
        String logLevel = ExtendedSettingsUtils.getAppmeshMicrogatewayLogLevel().toUpperCase();
        switch (logLevel) {
            case ("ERROR"):
            case ("WARN"):
            case ("DEBUG"):
            case ("INFO"):
            case ("TRACE"):
                return logLevel;
            default: {
                return null;
            }
        }
    }

    /**
     * Get password from the Password Manager
     *
     * @param key the key for the password
     * @return password for the key
     */
    private static String getPasswordFromPassman(String key) {
        logger.debugString(() -> LOGHDR + "getPasswordFromPassman(): key: " + key);
        try {
            // Any exception here ends as 0300.303 with no cause attached. That includes the
            // exception thrown for a null or empty password, and a lookup with a null key.
            String password = passman.retrievePassword(key);
            if ((password == null) || (password.isEmpty())) {
                throw new AppMeshException(AppMeshOperations.class, "0300.303");
            }
            return password;
        } catch (Exception e) {
            throw new AppMeshException(AppMeshOperations.class, "0300.303");
        }
    }


}
