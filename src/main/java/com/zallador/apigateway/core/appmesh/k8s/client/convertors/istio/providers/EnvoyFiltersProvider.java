/*
 * Fetches envoy filters with a raw HTTP GET to the Kubernetes API instead of a typed client. Each
 * returned item becomes an APIGatewayEnvoyFilter that also keeps a pretty-printed YAML copy of the
 * raw item. The filters kept are those in the deployment's namespace whose workload selector
 * labels all appear in the deployment's selector labels. Any error in fetching, parsing or
 * matching is logged at debug level, and the objects gathered up to that point are returned.
 */
package com.zallador.apigateway.core.appmesh.k8s.client.convertors.istio.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.zallador.apigateway.appmesh.istio.ServiceMeshObject;
import com.zallador.apigateway.core.appmesh.k8s.client.convertors.istio.IstioObjectProvider;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import io.fabric8.kubernetes.api.model.apps.Deployment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.snowdrop.istio.api.networking.v1alpha3.WorkloadSelector;
import me.snowdrop.istio.client.DefaultIstioClient;

import okhttp3.Call;
import okhttp3.Request;

public class EnvoyFiltersProvider implements IstioObjectProvider {

    private static final ILoggingResources logRes = ConfigProvider.getInstance().getLoggingProvider()
                                                           .getLoggingResources(EnvoyFiltersProvider.class,
                                                               ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = logRes.logger();
    private static final String ENVOY_FILTER = "Envoy filter";
    /**
     * The path has no namespace segment, so filters from all namespaces are listed and then
     * narrowed by namespace in get.
     */
    private static final String ENVOY_FILTER_API =
        "/apis/networking.istio.io/v1alpha3/envoyfilters";
    private DefaultIstioClient client;
    private Deployment deployment;

    public EnvoyFiltersProvider(DefaultIstioClient client, Deployment deployment) {
        this.client = client;
        this.deployment = deployment;
    }

    @Override
    public List<ServiceMeshObject> get() {
        List<ServiceMeshObject> serviceMeshObjects = new ArrayList<>();

        try {
            List<APIGatewayEnvoyFilter> envoyFilters = getEnvoyFilter();
            // These are the same labels AuthorizationRuleProvider uses: the deployment's selector
            // matchLabels.
            Map<String, String> deploymentLabels = deployment.getSpec().getSelector().getMatchLabels();

            for (APIGatewayEnvoyFilter filter : envoyFilters) {
                // Objects.equals treats two null namespaces as equal, so those filters pass this
                // check.
                if (!Objects.equals(deployment.getMetadata().getNamespace(),
                                    filter.getMetadata().getNamespace())) {
                    continue;
                }
                WorkloadSelector workloadSelector = filter.getSpec().getWorkloadSelector();
                // A filter without a workload selector applies to all workloads in its namespace,
                // so it is kept.
                if (workloadSelector == null) {
                    serviceMeshObjects.add(new ServiceMeshObject.Builder(ENVOY_FILTER
                                           ).withName(filter.getMetadata().getName()).
                                                    withYAMLSpecification(filter.getJsonResult()).build());
                    continue;
                }
                Map<String, String> matchLabels = workloadSelector.getLabels();
                // This uses the same subset test as the authorization provider, and an empty
                // labels map matches any deployment.
                if (deploymentLabels.entrySet().containsAll(matchLabels.entrySet())) {
                    serviceMeshObjects.add(new ServiceMeshObject.Builder(ENVOY_FILTER
                                           ).withName(filter.getMetadata().getName())
                                           .withYAMLSpecification(filter.getJsonResult()).build());
                }
            }


        } catch (Exception e) {
            logger.debugString(() -> ("Exception occured while obtaining the Envoy filters" +
                                      ".Reason:" + e));
        }

        return serviceMeshObjects;
    }

    private List<APIGatewayEnvoyFilter> getEnvoyFilter() throws IOException {
        List<APIGatewayEnvoyFilter> filters = new ArrayList<>();

        // The API path is appended to the master URL as it stands.
        String url = client.getMasterUrl() + ENVOY_FILTER_API;
        Request request = new Request.Builder().get().url(url).build();
        Call response = client.getHttpClient().newCall(request);
        // The body is parsed whatever the HTTP status. If it has no items list, the loop below
        // throws a NullPointerException, which get catches and logs.
        String responseString = response.execute().body().string();
        ObjectMapper mapper = new ObjectMapper();
        // Unknown fields are ignored, so the typed APIGatewayEnvoyFilter can map only part of the
        // envoy filter schema.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Each item is parsed into a generic map first, so it can be written to YAML verbatim and
        // also converted to the typed class.
        Map<String, Object> test = (Map<String, Object>) mapper.readValue(responseString,
            new TypeReference<Object>() {});

        List<Map<String, Object>> items = (List<Map<String, Object>>) test.get("items");
        for (Map<String, Object> item : items) {
            // The raw item map, not the typed object, is written as YAML, so fields the typed
            // class ignores still appear in the specification stored through setJsonResult.
            ObjectMapper yamlWritter = new ObjectMapper(new YAMLFactory());
            String jsonResult = yamlWritter.writerWithDefaultPrettyPrinter().
                                    writeValueAsString(item);
            APIGatewayEnvoyFilter apiGatewayEnvoyFilter =
                mapper.convertValue(item, APIGatewayEnvoyFilter.class);
            apiGatewayEnvoyFilter.setJsonResult(jsonResult);
            filters.add(apiGatewayEnvoyFilter);
        }
        return filters;
    }
}
