/*
 * Runs a small HTTP server on a free local port as a Consul-type service registry, records each
 * request it receives in seen, and points a service registry alias at it. The tests publish and
 * unpublish an API to that registry and check the stored publish status, including after the API
 * is deactivated. They also check that the external services health check calls the registry's
 * discovery path. The alias and the activated API are created once before all tests and removed
 * after all of them. As a result, every test shares them, and seen grows into one log across
 * tests.
 */
package com.zallador.apigateway.is.rest.resource.handler.serviceRegistry;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.exceptions.NotFoundException;

/**
 * Publishing an API to a service registry (a registry server on 127.0.0.1 named by a service registry alias) and
 * unpublishing it; the external services health check asks the same registry.
 */
class ServiceRegistryPublishResourceHandlerTest {

    /**
     * The local server acting as the registry; it is started in start and stopped in stop.
     */
    static HttpServer registry;

    /**
     * Each entry reads "METHOD path body". A copy-on-write list is used because the server adds
     * entries on its own thread while the tests read them.
     */
    static final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * Id of the registry alias that every test publishes to or looks up.
     */
    static String aliasId;

    /**
     * Id of the shared API. Its name and version form the start of the service ids that the
     * assertions search seen for.
     */
    static String apiId;

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
        // Port 0 lets the system choose a free port, which is read back later through getAddress.
        // A backlog of 0 takes the default.
        registry = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        registry.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every request gets status 200 with no body (length -1), so registration,
            // deregistration and discovery calls all succeed.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        registry.start();
        // endpointURI ends in /v1, so each info path is appended to it; for example,
        // /agent/service/register reaches the server as /v1/agent/service/register. The
        // {serviceName} and {serviceId} placeholders are filled in by the gateway.
        aliasId = value(call(ResourceType.ALIAS, "POST", null, null, "name", "registrytest-registry", "type", "serviceRegistryAlias",
                "serviceRegistryType", "SERVICE_CONSUL", "endpointURI", "http://127.0.0.1:" + registry.getAddress().getPort() + "/v1",
                "discoveryInfo", doc("path", "/catalog/service/{serviceName}", "httpMethod", "GET"),
                "registrationInfo", doc("path", "/agent/service/register", "httpMethod", "PUT"),
                "deRegistrationInfo", doc("path", "/agent/service/deregister/{serviceId}", "httpMethod", "PUT"),
                "connectionTimeout", "5", "readTimeout", "5"), "alias", "id");
        apiId = RestCalls.createApi("registrytest-registered");
        // The API is activated before any test runs. stop deactivates it again before deleting it.
        call(ResourceType.API, "PUT", apiId, "activate");
    }

    @AfterAll
    static void stop() throws Exception {
        // The registry stops first, so the deactivation and deletions below run while it is
        // unreachable.
        registry.stop(0);
        call(ResourceType.API, "PUT", apiId, "deactivate");
        call(ResourceType.API, "DELETE", apiId, null);
        call(ResourceType.ALIAS, "DELETE", aliasId, null);
    }

    @Test
    void publishesToTheRegistryAndUnpublishes() throws Exception {
        IData published = call(ResourceType.SERVICE_REGISTRY_PUBLISH, "PUT", null, null, "publishInfo",
                doc("apiId", apiId, "serviceRegistryPublishInfo", new IData[] {doc("serviceRegistryId", aliasId,
                        "gatewayEndpoints", new IData[] {doc("gatewayEndpoint", "http://127.0.0.1:5555/gateway/registrytest-registered/1.0")})}));
        IData[] responses = value(published, "publishResponse", "serviceRegistryPublishResponses");
        assertEquals(true, value(responses[0], "success"), String.valueOf(responses[0]));
        // The registered service id begins with the API name and version,
        // registrytest-registered_1.0-, and the rest of it is not checked.
        assertTrue(seen.toString().contains("PUT /v1/agent/service/register {\"ID\":\"registrytest-registered_1.0-"), seen.toString());

        IData[] infos = value(call(ResourceType.SERVICE_REGISTRY_PUBLISH, "GET", null, null, "apiId", apiId),
                "publishInfo", "serviceRegistryPublishInfo");
        // infos holds one entry per registry the API was published to. This picks the entry for
        // the shared alias.
        IData ours = Arrays.stream(infos).filter(i -> aliasId.equals(value(i, "serviceRegistryId"))).findFirst().get();
        assertEquals("PUBLISHED", value(ours, "status"));

        IData unpublished = call(ResourceType.SERVICE_REGISTRY_UNPUBLISH, "PUT", null, null, "unpublishInfo",
                doc("apiId", apiId, "serviceRegistryIds", new String[] {aliasId}));
        IData[] unresponses = value(unpublished, "unpublishResponse", "serviceRegistryUnpublishResponses");
        assertEquals(true, value(unresponses[0], "success"), String.valueOf(unresponses[0]));
        // Deregistration puts the service id into the path in place of {serviceId}.
        assertTrue(seen.toString().contains("PUT /v1/agent/service/deregister/registrytest-registered_1.0-"), seen.toString());
    }

    /** Deactivating an API still suspends its endpoints at a registry listed after one whose alias was deleted. */
    @Test
    void deactivationSkipsARegistryWhoseAliasIsGone() throws Exception {
        // A second alias pointing at the same local server. It is deleted after publishing, so the
        // API still lists a registry whose alias no longer exists.
        String goneId = value(call(ResourceType.ALIAS, "POST", null, null, "name", "registrytest-gone", "type", "serviceRegistryAlias",
                "serviceRegistryType", "SERVICE_CONSUL", "endpointURI", "http://127.0.0.1:" + registry.getAddress().getPort() + "/v1",
                "discoveryInfo", doc("path", "/catalog/service/{serviceName}", "httpMethod", "GET"),
                "registrationInfo", doc("path", "/agent/service/register", "httpMethod", "PUT"),
                "deRegistrationInfo", doc("path", "/agent/service/deregister/{serviceId}", "httpMethod", "PUT"),
                "connectionTimeout", "5", "readTimeout", "5"), "alias", "id");
        String otherApi = RestCalls.createApi("registrytest-deactivated");
        call(ResourceType.API, "PUT", otherApi, "activate");
        IData[] endpoints = {doc("gatewayEndpoint", "http://127.0.0.1:5555/gateway/registrytest-deactivated/1.0")};
        // The gone alias is listed before the live one, so deactivation meets the missing alias
        // first and must carry on to the next registry.
        call(ResourceType.SERVICE_REGISTRY_PUBLISH, "PUT", null, null, "publishInfo", doc("apiId", otherApi, "serviceRegistryPublishInfo",
                new IData[] {doc("serviceRegistryId", goneId, "gatewayEndpoints", endpoints),
                        doc("serviceRegistryId", aliasId, "gatewayEndpoints", endpoints)}));
        call(ResourceType.ALIAS, "DELETE", goneId, null);
        // Deactivating the published API moves its live registry entry to SUSPENDED, as checked
        // below.
        call(ResourceType.API, "PUT", otherApi, "deactivate");

        IData[] infos = value(call(ResourceType.SERVICE_REGISTRY_PUBLISH, "GET", null, null, "apiId", otherApi),
                "publishInfo", "serviceRegistryPublishInfo");
        IData ours = Arrays.stream(infos).filter(i -> aliasId.equals(value(i, "serviceRegistryId"))).findFirst().get();
        assertEquals("SUSPENDED", value(ours, "status"));
        call(ResourceType.API, "DELETE", otherApi, null);
    }

    /** A registry id that names no registry alias fails for that registry; an unknown API is not found. */
    @Test
    void unknownRegistryAndApiAreRefused() throws Exception {
        IData published = call(ResourceType.SERVICE_REGISTRY_PUBLISH, "PUT", null, null, "publishInfo",
                doc("apiId", apiId, "serviceRegistryPublishInfo", new IData[] {doc("serviceRegistryId", "registrytest-none")}));
        IData[] responses = value(published, "publishResponse", "serviceRegistryPublishResponses");
        // An unknown registry id does not fail the whole request. Its own response entry carries
        // success false.
        assertEquals(false, value(responses[0], "success"));
        // Reading publish info for an API id that names no API throws NotFoundException.
        assertThrows(NotFoundException.class, () -> call(ResourceType.SERVICE_REGISTRY_PUBLISH, "GET", null, null, "apiId", "registrytest-none"));
    }

    /** Publishing an API that does not exist is not found. */
    @Test
    void publishOfUnknownApiIsNotFound() {
        assertThrows(NotFoundException.class, () -> call(ResourceType.SERVICE_REGISTRY_PUBLISH, "PUT", null, null, "publishInfo",
                doc("apiId", "registrytest-none", "serviceRegistryPublishInfo", new IData[] {doc("serviceRegistryId", aliasId)})));
    }

    /** Unpublishing an API that does not exist is not found. */
    @Test
    void unpublishOfUnknownApiIsNotFound() {
        assertThrows(NotFoundException.class, () -> call(ResourceType.SERVICE_REGISTRY_UNPUBLISH, "PUT", null, null, "unpublishInfo",
                doc("apiId", "registrytest-none", "serviceRegistryIds", new String[] {aliasId})));
    }

    /** The external services health check asks each registry's discovery path; this one answers. */
    @Test
    void healthCheckReachesTheRegistry() throws Exception {
        // The accounts list sits under $rootArray of external_accounts. The shared alias's account
        // is found by its name.
        IData[] accounts = value(call(ResourceType.HEALTH_CHECK, "GET", "externalServices", null), "external_accounts", "$rootArray");
        IData ours = Arrays.stream(accounts).filter(a -> "registrytest-registry".equals(value(a, "name"))).findFirst().get();
        // A reachable registry leaves the account without an error value. The account is printed
        // if this fails.
        assertNull(value(ours, "error"), String.valueOf(ours));
        // The health check fills {serviceName} with unknown, so the discovery request arrives as
        // GET /v1/catalog/service/unknown.
        assertTrue(seen.toString().contains("GET /v1/catalog/service/unknown"), seen.toString());
    }
}
