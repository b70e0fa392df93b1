/*
 * Publishes an API's gateway endpoints to a Eureka or Consul registry over HTTP and lists
 * registered instances for discovery. registerService and unRegisterService walk the publish
 * info's endpoints and call registerEndpoint or deregisterEndpoint for each chosen one. They
 * update endpoint and overall statuses in place and join the failures of single endpoints into the
 * response. Each endpoint call resolves a path template from the model and builds a JSON body that
 * depends on the registry type. It then sends the request through call, which prefixes the model's
 * base URI, and callUrl, which adds timeouts, basic auth and custom headers.
 */
package com.zallador.pg.serviceregistry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.alias.ServiceRegistryCommunication;
import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.api.model.alias.ServiceRegistryType;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.Endpoints;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo.PublishStatus;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishResponse;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryUnpublishResponse;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Registry client that talks to Eureka or Consul over their REST APIs, at the paths the
 * registry model configures. Each gateway endpoint is one registry instance, whose id is derived
 * from the API's display name and the endpoint, so it can be deregistered without stored state.
 */
class HttpServiceRegistry implements IServiceRegistry {

    /**
     * Resolves localized messages by key for response descriptions and failure reasons, and logs
     * stack traces at debug level.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(HttpServiceRegistry.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Shared Jackson mapper for request bodies and discovery responses; it is never reconfigured
     * after construction, so sharing it across calls is fine.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Registry settings read on every call: base URI, registration and deregistration paths and
     * methods, registry type, timeouts, credentials and custom headers.
     */
    private final ServiceRegistryModel model;

    HttpServiceRegistry(ServiceRegistryModel model) {
        this.model = model;
    }

    @Override
    public ServiceRegistryModel getServiceRegistryModel() {
        return model;
    }

    @Override
    public ServiceRegistryPublishResponse registerService(GatewayAPI api, ServiceRegistryPublishInfo publishInfo,
            boolean republishSuspended) {
        // The response wraps the publish info, whose overall status is read back after the loop.
        ServiceRegistryPublishResponse response = new ServiceRegistryPublishResponse(publishInfo);
        response.setServiceRegistryId(model.getId());
        response.setServiceRegistryName(model.getName());
        List<String> failures = new ArrayList<>();
        for (Endpoints endpoint : publishInfo.getGatewayEndpoints()) {
            // When republishing, only SUSPENDED endpoints are sent. Otherwise every endpoint
            // except PUBLISHED ones is sent, so NEW and SUSPENDED ones are both tried. Example:
            // for PUBLISHED, SUSPENDED and NEW with republishSuspended false, the last two are
            // sent; with true, only the SUSPENDED one is.
            if (republishSuspended ? endpoint.getStatus() != PublishStatus.SUSPENDED
                    : endpoint.getStatus() == PublishStatus.PUBLISHED) {
                continue;
            }
            // registerEndpoint marks the endpoint PUBLISHED itself on success. A failure does not
            // stop the loop, so the remaining endpoints are still tried.
            String failure = registerEndpoint(api, endpoint);
            if (failure != null) {
                failures.add(endpoint.getGatewayEndpoint() + ": " + failure);
            }
        }
        // The overall status becomes PUBLISHED once any endpoint is published, even if others
        // failed; when none is, the previous status is kept.
        if (publishInfo.getGatewayEndpoints().stream().anyMatch(e -> e.getStatus() == PublishStatus.PUBLISHED)) {
            publishInfo.setStatus(PublishStatus.PUBLISHED);
        }
        response.setStatus(publishInfo.getStatus());
        // Success means that no endpoint failed, whatever the overall status is.
        response.setSuccess(failures.isEmpty());
        if (failures.isEmpty()) {
            response.setDescription(LOG_RES.getLocalizedMessage("0007.0050", model.getName()));
        } else {
            response.setDescription(LOG_RES.getLocalizedMessage("0007.0051", model.getName()));
            // Failure reasons are joined as "endpoint: reason" entries separated by "; ".
            response.setFailureReason(String.join("; ", failures));
        }
        return response;
    }

    @Override
    public ServiceRegistryUnpublishResponse unRegisterService(GatewayAPI api, ServiceRegistryPublishInfo publishInfo,
            boolean suspend) {
        ServiceRegistryUnpublishResponse response = new ServiceRegistryUnpublishResponse();
        response.setServiceRegistryId(model.getId());
        response.setServiceRegistryName(model.getName());
        List<String> failures = new ArrayList<>();
        for (Endpoints endpoint : publishInfo.getGatewayEndpoints()) {
            // Only PUBLISHED endpoints are sent to the registry. One that fails to deregister
            // stays PUBLISHED, so it still counts below and can be tried again.
            if (endpoint.getStatus() == PublishStatus.PUBLISHED) {
                String failure = deregisterEndpoint(api, endpoint);
                if (failure != null) {
                    failures.add(endpoint.getGatewayEndpoint() + ": " + failure);
                    continue;
                }
                // A deregistered endpoint becomes SUSPENDED when suspending, so a later republish
                // picks it up; otherwise it becomes NEW.
                endpoint.setStatus(suspend ? PublishStatus.SUSPENDED : PublishStatus.NEW);
            } else if (!suspend) {
                endpoint.setStatus(PublishStatus.NEW);
            }
        }
        // The overall status changes only when no endpoint remains PUBLISHED, so one failed
        // deregistration leaves it as it was.
        boolean anyPublished = publishInfo.getGatewayEndpoints().stream().anyMatch(e -> e.getStatus() == PublishStatus.PUBLISHED);
        if (!anyPublished) {
            publishInfo.setStatus(suspend ? PublishStatus.SUSPENDED : PublishStatus.NEW);
        }
        response.setSuccess(failures.isEmpty());
        if (failures.isEmpty()) {
            response.setDescription(LOG_RES.getLocalizedMessage("0007.0052", model.getName()));
        } else {
            response.setDescription(LOG_RES.getLocalizedMessage("0007.0053", model.getName()));
            response.setFailureReason(String.join("; ", failures));
        }
        return response;
    }

    @Override
    public String registerEndpoint(GatewayAPI api, Endpoints endpoint) {
        try {
            ServiceRegistryCommunication info = model.getRegistrationInfo();
            // The URI is parsed before any request, so a malformed endpoint URL fails early and is
            // reported through the catch below.
            URI uri = new URI(endpoint.getGatewayEndpoint());
            String displayName = getDisplayName(api);
            String instanceId = getInstanceId(displayName, endpoint);
            // Puts the display name and instance id into the configured registration path; with no
            // path configured, the request goes to the base URI alone.
            String path = resolve(info, displayName, instanceId);
            // Eureka gets an instance document; every other registry type gets a Consul service
            // definition.
            Object body = model.getServiceRegistryType() == ServiceRegistryType.EUREKA
                    ? eurekaInstance(displayName, instanceId, uri, endpoint.getGatewayEndpoint())
                    : consulService(displayName, instanceId, uri, endpoint.getGatewayEndpoint());
            // Uses the configured registration method, or POST when none is set.
            HttpResult result = call(method(info, MethodType.POST), path, MAPPER.writeValueAsBytes(body));
            if (!result.isSuccess()) {
                // A non-2xx status is reported with its status code and response body, and the
                // endpoint's status is left unchanged.
                return LOG_RES.getLocalizedMessage("0007.0054", result.status, result.body);
            }
            endpoint.setStatus(PublishStatus.PUBLISHED);
            return null;
        } catch (Exception e) {
            LOG_RES.logger().debugStackTrace("Registering " + endpoint.getGatewayEndpoint() + " failed", e);
            return LOG_RES.getLocalizedMessage("0007.0055", e.getMessage());
        }
    }

    @Override
    public String deregisterEndpoint(GatewayAPI api, Endpoints endpoint) {
        try {
            ServiceRegistryCommunication info = model.getDeRegistrationInfo();
            String displayName = getDisplayName(api);
            // The instance id is rebuilt from the display name and endpoint URL, so it matches the
            // registered one only while the API's display name is unchanged.
            String path = resolve(info, displayName, getInstanceId(displayName, endpoint));
            // DELETE is used when no deregistration method is configured, and no body is sent.
            HttpResult result = call(method(info, MethodType.DELETE), path, null);
            // an instance the registry no longer knows is as good as deregistered
            if (!result.isSuccess() && result.status != HttpURLConnection.HTTP_NOT_FOUND) {
                return LOG_RES.getLocalizedMessage("0007.0054", result.status, result.body);
            }
            return null;
        } catch (Exception e) {
            LOG_RES.logger().debugStackTrace("Deregistering " + endpoint.getGatewayEndpoint() + " failed", e);
            return LOG_RES.getLocalizedMessage("0007.0055", e.getMessage());
        }
    }

    @Override
    public List<String> discoverEndpoint(BaseEndpoint endpoint) throws Exception {
        Map<String, String> values = endpoint.getAliasValuesMap();
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        // Only the first alias value is used as the discovery URL; with several entries, which one
        // comes first depends on the map's iteration order.
        String url = values.values().iterator().next();
        // GET is used when the endpoint defines no method.
        MethodType httpMethod = endpoint.getHttpMethod() != null ? endpoint.getHttpMethod() : MethodType.GET;
        HttpResult result = callUrl(httpMethod, url, null);
        if (!result.isSuccess()) {
            // A service the registry does not know yields no hosts rather than an error; other
            // non-2xx statuses throw.
            if (result.status == HttpURLConnection.HTTP_NOT_FOUND) {
                return Collections.emptyList();
            }
            throw new IOException(LOG_RES.getLocalizedMessage("0007.0054", result.status, result.body));
        }
        List<String> hosts = new ArrayList<>();
        JsonNode root = MAPPER.readTree(result.body);
        if (model.getServiceRegistryType() == ServiceRegistryType.EUREKA) {
            // The instance field may be an array or a single object, and both shapes are put into
            // one list.
            JsonNode instances = root.path("application").path("instance");
            List<JsonNode> list = new ArrayList<>();
            if (instances.isArray()) {
                instances.forEach(list::add);
            } else {
                list.add(instances);
            }
            for (JsonNode instance : list) {
                // A missing application or instance node yields a missing node, which is skipped,
                // so an empty response gives no hosts.
                if (instance.isMissingNode() || instance.isNull()) {
                    continue;
                }
                // hostName is preferred, then ipAddr, then an empty host when both are absent.
                String host = instance.path("hostName").asText(instance.path("ipAddr").asText(""));
                // The secure port is used only when its @enabled flag reads true; otherwise the
                // plain port is used.
                JsonNode port = instance.path("securePort").path("@enabled").asBoolean(false)
                        ? instance.path("securePort") : instance.path("port");
                // The port comes from its "$" field, or from the node itself when that is a plain
                // value; e.g. {"$":8080} and 8080 both give "host:8080".
                hosts.add(host + ":" + port.path("$").asText(port.asText("")));
            }
        } else {
            // Each element of the response array is one instance; ServiceAddress is preferred, and
            // the node's Address is used when it is empty.
            for (JsonNode service : root) {
                String address = service.path("ServiceAddress").asText("");
                if (address.isEmpty()) {
                    address = service.path("Address").asText("");
                }
                hosts.add(address + ":" + service.path("ServicePort").asText(""));
            }
        }
        return hosts;
    }

    /**
     * The display name of the API definition, else name and version with blanks replaced, e.g.
     * "Pet Store" 1.0 gives "Pet_Store_1.0".
     */
    static String getDisplayName(GatewayAPI api) {
        String displayName = api.getApiDefinition() != null ? api.getApiDefinition().getServiceRegistryDisplayName() : null;
        if (displayName != null && !displayName.isEmpty()) {
            return displayName;
        }
        // Only spaces are replaced; tabs and other characters are kept as they are.
        return api.getApiName().replaceAll(" ", "_") + "_" + api.getApiVersion();
    }

    static String getInstanceId(String displayName, Endpoints endpoint) {
        // Appends a name-based UUID of the endpoint URL's UTF-8 bytes, so the same URL always
        // gives the same id, e.g. "Pet_Store_1.0-" followed by that UUID.
        return displayName + "-" + UUID.nameUUIDFromBytes(endpoint.getGatewayEndpoint().getBytes(StandardCharsets.UTF_8));
    }

    private static MethodType method(ServiceRegistryCommunication info, MethodType fallback) {
        // The configured method wins; the fallback covers a missing communication block or a
        // missing method.
        return info != null && info.getHttpMethod() != null ? info.getHttpMethod() : fallback;
    }

    private static String resolve(ServiceRegistryCommunication info, String displayName, String instanceId) {
        String path = info != null && info.getPath() != null ? info.getPath() : "";
        // Both placeholder spellings are accepted: {app} and {serviceName} take the display name,
        // {instanceId} and {serviceId} the instance id. E.g. "/apps/{app}" with Pet_Store_1.0
        // gives "/apps/Pet_Store_1.0".
        return path.replace("{app}", displayName).replace("{serviceName}", displayName)
                .replace("{instanceId}", instanceId).replace("{serviceId}", instanceId);
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private static Map<String, Object> eurekaInstance(String displayName, String instanceId, URI uri, String url) {
        boolean secure = "https".equalsIgnoreCase(uri.getScheme());
        Map<String, Object> port = new LinkedHashMap<>();
        port.put("$", port(uri));
        // Both port entries carry the same number, but only the one matching the scheme is
        // enabled, and the flags are written as the strings "true" or "false".
        port.put("@enabled", String.valueOf(!secure));
        Map<String, Object> securePort = new LinkedHashMap<>();
        securePort.put("$", port(uri));
        securePort.put("@enabled", String.valueOf(secure));
        Map<String, Object> dataCenter = new LinkedHashMap<>();
        dataCenter.put("@class", "com.netflix.appinfo.InstanceInfo$DefaultDataCenterInfo");
        dataCenter.put("name", "MyOwn");
        Map<String, Object> instance = new LinkedHashMap<>();
        instance.put("instanceId", instanceId);
        instance.put("hostName", uri.getHost());
        // The app name is upper-cased, while the VIP addresses keep the display name's case.
        instance.put("app", displayName.toUpperCase());
        instance.put("ipAddr", uri.getHost());
        instance.put("vipAddress", displayName);
        instance.put("secureVipAddress", displayName);
        // The instance is registered as UP at once, and the endpoint URL is used as home page,
        // status page and health check URL.
        instance.put("status", "UP");
        instance.put("port", port);
        instance.put("securePort", securePort);
        instance.put("homePageUrl", url);
        instance.put("statusPageUrl", url);
        instance.put("healthCheckUrl", url);
        instance.put("dataCenterInfo", dataCenter);
        // The instance map is wrapped under a single "instance" key.
        return Collections.singletonMap("instance", instance);
    }

    private static Map<String, Object> consulService(String displayName, String instanceId, URI uri, String url) {
        Map<String, Object> service = new LinkedHashMap<>();
        // The instance id becomes the ID, so a deregistration path using {serviceId} targets this
        // entry. The scheme is the only tag and the full URL goes into the metadata.
        service.put("ID", instanceId);
        service.put("Name", displayName);
        service.put("Address", uri.getHost());
        service.put("Port", port(uri));
        service.put("Tags", Collections.singletonList(uri.getScheme()));
        service.put("Meta", Collections.singletonMap("endpoint", url));
        return service;
    }

    private HttpResult call(MethodType method, String path, byte[] body) throws IOException {
        String base = model.getEndpointURI();
        // Registration and deregistration need a base URI; without one they fail before any
        // connection is made, and the callers report that as a failure reason.
        if (base == null || base.isEmpty()) {
            throw new IOException(LOG_RES.getLocalizedMessage("0007.0056", model.getName()));
        }
        // The resolved path is appended as it stands, so it needs a leading slash unless the base
        // URI ends with one.
        return callUrl(method, base + path, body);
    }

    private HttpResult callUrl(MethodType method, String url, byte[] body) throws IOException {
        // discoverEndpoint calls this with the alias URL as given, without the base URI; the
        // registration calls come through call.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            // Timeouts are configured in seconds and negative values are clamped to 0, which
            // HttpURLConnection treats as no timeout; e.g. 5 gives 5000 ms.
            connection.setConnectTimeout(Math.max(model.getConnectionTimeout(), 0) * 1000);
            connection.setReadTimeout(Math.max(model.getReadTimeout(), 0) * 1000);
            connection.setRequestProperty("Accept", "application/json");
            // Basic authentication is added only with a non-empty username, and a null password is
            // sent as empty.
            if (model.getUsername() != null && !model.getUsername().isEmpty()) {
                String credentials = model.getUsername() + ":" + (model.getPassword() != null ? model.getPassword() : "");
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            if (model.getCustomHeaders() != null) {
                for (Map.Entry<String, String> header : model.getCustomHeaders().entrySet()) {
                    // Headers with null or empty values are skipped. Custom headers are set after
                    // Accept and Authorization, so one with the same name replaces them.
                    if (header.getValue() != null && !header.getValue().isEmpty()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            // Only requests with a body enable output and set a JSON content type; deregistration
            // and discovery calls send none.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Error statuses are read from the error stream, which may be null and then gives an
            // empty body; getInputStream would throw on such statuses.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResult(status, read(in));
        } finally {
            // Releases the connection whether or not the exchange succeeded.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // Closes the stream after reading, and decodes the body as UTF-8 whatever charset the
        // response declares.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Status code and body text of one HTTP exchange.
     */
    private static final class HttpResult {
        private final int status;
        private final String body;

        HttpResult(int status, String body) {
            this.status = status;
            this.body = body;
        }

        boolean isSuccess() {
            // Any 2xx status counts as success; redirects and errors do not.
            return status >= 200 && status < 300;
        }
    }
}
