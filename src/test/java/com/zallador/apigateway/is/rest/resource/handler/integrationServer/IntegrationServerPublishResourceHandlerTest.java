/*
 * Tests publishing an active REST API to an Integration Server alias and unpublishing it. A local
 * JDK HttpServer answers every invoke and records its path in seen. start registers that server as
 * an alias, sets the gateway's load-balancer URL, and creates and activates one API; stop undoes
 * each of these. The publish test checks the exact order of invoked services and the
 * markedAsDeleted flag of the stored package and folder, which storedPair reads back. seen
 * collects requests from every test in the class and is never cleared.
 */
package com.zallador.apigateway.is.rest.resource.handler.integrationServer;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
 * Publishing a REST API to an Integration Server (a server on 127.0.0.1 that answers its services' invocations)
 * named by an Integration Server alias, and unpublishing it.
 */
class IntegrationServerPublishResourceHandlerTest {

    /**
     * The local HTTP server the alias points at. It is created on an ephemeral port in start and
     * stopped in stop.
     */
    static HttpServer integrationServer;

    /**
     * Paths of the requests the local server received, in order. It is a CopyOnWriteArrayList
     * because the server's handler threads add to it while the test thread reads.
     */
    static final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * Id of the alias created in start; every publish call uses it, and stop deletes it.
     */
    static String aliasId;

    /**
     * Id of the API created and activated in start; stop deactivates and then deletes it.
     */
    static String apiId;

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
        integrationServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        integrationServer.createContext("/", exchange -> {
            String service = exchange.getRequestURI().getPath();
            seen.add(service);
            // Returns fixed JSON bodies: a packageInfo path gets code 0 with a message, a
            // packageActivate path gets code 1, and any other path gets an empty object.
            byte[] body = (service.endsWith(":packageInfo") ? "{\"code\":\"0\",\"message\":\"no such package\"}"
                    : service.endsWith(":packageActivate") ? "{\"code\":\"1\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            // Status 200 with the exact body length, so the response has a fixed length rather
            // than chunked encoding.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        integrationServer.start();
        // Creates an isConfigurationAlias aimed at the local server's port, with the same package
        // and folder names that the publish calls below repeat.
        aliasId = value(call(ResourceType.ALIAS, "POST", null, null, "name", "ispublishtest-is", "type", "isConfigurationAlias",
                "url", "http://127.0.0.1:" + integrationServer.getAddress().getPort(), "username", "ispublishtest", "password", "secret",
                "packageName", "IspublishtestPkg", "folderName", "ispublishtest.apis"), "alias", "id");
        // The gateway's endpoint, from which the Integration Server reads the API's definition.
        call(ResourceType.CONFIGURATION, "PUT", null, null, "configId", "loadBalancer", "httpUrls", new String[] {"http://127.0.0.1:5555"});
        // createApi returns the new API's id. The API is activated here, because the inactive-API
        // test shows that an inactive API's publish is not recorded.
        apiId = RestCalls.createApi("ispublishtest-published");
        call(ResourceType.API, "PUT", apiId, "activate");
    }

    @AfterAll
    static void stop() throws Exception {
        // stop(0) stops the server without waiting for exchanges that are still open.
        integrationServer.stop(0);
        // An empty array clears the load-balancer URLs set in start.
        call(ResourceType.CONFIGURATION, "PUT", null, null, "configId", "loadBalancer", "httpUrls", new String[0]);
        call(ResourceType.API, "PUT", apiId, "deactivate");
        call(ResourceType.API, "DELETE", apiId, null);
        call(ResourceType.ALIAS, "DELETE", aliasId, null);
    }

    @Test
    void publishesToTheIntegrationServerAndUnpublishes() throws Exception {
        IData published = call(ResourceType.INTEGRATION_SERVER_PUBLISH, "PUT", null, null, "publishInfo", doc("apiId", apiId,
                "integrationServerPublishInfo", new IData[] {doc("integrationServerId", aliasId, "packageName", "IspublishtestPkg",
                        "folderName", "ispublishtest.apis")}));
        IData[] responses = value(published, "publishResponse", "integrationServerPublishResponses");
        // The response document is passed as the assertion message, so a failure shows what the
        // gateway reported.
        assertEquals(true, value(responses[0], "success"), String.valueOf(responses[0]));
        // Expects the exact order of services invoked on the server: packageCreate,
        // packageActivate, makeNode twice, then generateUsingSwagger. No packageInfo call appears
        // in the list.
        assertEquals(List.of("/invoke/wm.server.packages:packageCreate",
                "/invoke/wm.server.packages:packageActivate", "/invoke/wm.server.ns:makeNode", "/invoke/wm.server.ns:makeNode",
                "/invoke/wm.server.swagger:generateUsingSwagger"), seen);
        // The (Object) cast selects assertEquals(Object, Object) for the generic value. Right
        // after publishing, the stored pair is not marked as deleted.
        assertEquals((Object) false, value(storedPair(), "markedAsDeleted"));

        // Unpublishing marks the package and folder as deleted.
        call(ResourceType.INTEGRATION_SERVER_UNPUBLISH, "PUT", null, null, "publishInfoId", apiId, "integrationServerId", aliasId,
                "packageName", "IspublishtestPkg", "folderName", "ispublishtest.apis");
        // The same stored pair now carries markedAsDeleted true.
        assertEquals((Object) true, value(storedPair(), "markedAsDeleted"));
    }

    @Test
    void publishingAnUnknownApiIsNotFound() {
        // An API id that does not exist makes the whole publish call throw NotFoundException.
        assertThrows(NotFoundException.class, () -> call(ResourceType.INTEGRATION_SERVER_PUBLISH, "PUT", null, null,
                "publishInfo", doc("apiId", "ispublishtest-none", "integrationServerPublishInfo", new IData[] {doc("integrationServerId",
                        aliasId, "packageName", "IspublishtestPkg", "folderName", "ispublishtest.apis")})));
    }

    @Test
    void anInactiveApiIsNotRecordedAsPublished() throws Exception {
        // Created but never activated, unlike the API from start.
        String inactiveId = RestCalls.createApi("ispublishtest-inactive");
        try {
            IData published = call(ResourceType.INTEGRATION_SERVER_PUBLISH, "PUT", null, null, "publishInfo", doc("apiId",
                    inactiveId, "integrationServerPublishInfo", new IData[] {doc("integrationServerId", aliasId,
                            "packageName", "IspublishtestPkg", "folderName", "ispublishtest.apis")}));
            IData[] responses = value(published, "publishResponse", "integrationServerPublishResponses");
            // Publishing the inactive API reports success false for the alias.
            assertEquals(false, value(responses[0], "success"));
            IData[] infos = value(call(ResourceType.INTEGRATION_SERVER_PUBLISH, "GET", null, null, "apiId", inactiveId),
                    "publishInfo", "integrationServerPublishInfo");
            // Skips entries for other aliases and checks only the one this test published to.
            for (IData info : infos) {
                if (aliasId.equals(value(info, "integrationServerId"))) {
                    // No package and folder pair is stored for the alias after the failed publish.
                    assertNull(value(info, "packageAndFolders"));
                }
            }
        } finally {
            call(ResourceType.API, "DELETE", inactiveId, null);
        }
    }

    /** The stored package and folder of the API's publication. */
    static IData storedPair() throws Exception {
        // Reads the publish info back with GET and takes the first server entry and its first
        // pair. The descriptor map must give folder ispublishtest.apis followed by the API name
        // with _1_0 appended.
        IData[] infos = value(call(ResourceType.INTEGRATION_SERVER_PUBLISH, "GET", null, null, "apiId", apiId),
                "publishInfo", "integrationServerPublishInfo");
        IData[] pairs = value(infos[0], "packageAndFolders");
        assertEquals("ispublishtest.apis:ispublishtest-published_1_0", value(pairs[0], "apiDescriptorNSNameMap", apiId));
        return pairs[0];
    }
}
