/*
 * Runs a small HTTP server on a free loopback port that answers like an OData service. It
 * registers that server as an OData API through the API resource calls and activates the API once
 * for all tests. Each test sends a gateway request through MediatorHttpHandlerTest.send. The
 * server's handler writes the last request line into the shared field seen, which the tests read
 * to tell a forwarded request from one the gateway answered itself. Setup must finish before any
 * test, since the tests need the API's name and active state; teardown stops the server, then
 * deactivates and deletes the API.
 */
package com.zallador.pg.http;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.net.HttpHeader;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;

/**
 * OData traffic: an OData API made from a native OData service (played here on 127.0.0.1: service document, $metadata
 * and one entity set) and activated through the API resource handler routes /gateway/{api}/{version}/{entity set} to it.
 */
class ODataMediatorHttpHandlerTest {

    /**
     * The $metadata answer declares one entity type keyed by ID and one entity set, Products,
     * which is the only set the tests expect to be routed.
     */
    private static final String METADATA = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\"><edmx:DataServices>"
            + "<Schema Namespace=\"Demo\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">"
            + "<EntityType Name=\"Product\"><Key><PropertyRef Name=\"ID\"/></Key>"
            + "<Property Name=\"ID\" Type=\"Edm.Int32\" Nullable=\"false\"/><Property Name=\"Name\" Type=\"Edm.String\"/></EntityType>"
            + "<EntityContainer Name=\"Container\"><EntitySet Name=\"Products\" EntityType=\"Demo.Product\"/></EntityContainer>"
            + "</Schema></edmx:DataServices></edmx:Edmx>";

    private static HttpServer nativeService;

    private static String id;

    private static String name;

    /**
     * Volatile because the server's handler writes it on the server's own thread while the test
     * thread reads it; tests that expect no forwarding reset it to null first.
     */
    private static volatile String seen;

    @BeforeAll
    static void deploy() throws Exception {
        RestCalls.start();
        // Port 0 lets the system pick a free port; the API's native URL is built from the actual
        // port after the server is created.
        nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nativeService.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            // The answer is chosen by path suffix: a path ending in $metadata gets the XML, a path
            // ending in /Products gets a one-entity collection, and any other path gets the
            // service document listing Products.
            String body = path.endsWith("$metadata") ? METADATA : path.endsWith("/Products") ? "{\"value\":[{\"ID\":1,\"Name\":\"Bread\"}]}"
                    : "{\"@odata.context\":\"$metadata\",\"value\":[{\"name\":\"Products\",\"kind\":\"EntitySet\",\"url\":\"Products\"}]}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content type follows the same $metadata test as the body, so the XML is labelled
            // application/xml and every JSON answer application/json.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith("$metadata") ? "application/xml" : "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        nativeService.start();
        // A random suffix keeps the API name unique, so repeated runs do not clash over the same
        // name.
        name = "odatatest-odata-" + UUID.randomUUID();
        // The native URL ends in /odata, so /gateway/{name}/1.0/Products is expected to reach the
        // server as /odata/Products, which the first test asserts.
        id = value(call(ResourceType.API, "POST", null, null, "type", "odata", "url",
                "http://127.0.0.1:" + nativeService.getAddress().getPort() + "/odata", "apiName", name, "apiVersion", "1.0"),
                "apiResponse", "api", "id");
        // Activation is asserted here because every test depends on the route being live.
        assertEquals(Boolean.TRUE, value(call(ResourceType.API, "PUT", id, "activate"), "apiResponse", "api", "isActive"));
    }

    @AfterAll
    static void undeploy() throws Exception {
        // A delay of 0 stops the server without waiting for open exchanges.
        nativeService.stop(0);
        // Deactivation comes before the delete and its result is not checked; only the delete's
        // status must be SUCCESS.
        call(ResourceType.API, "PUT", id, "deactivate");
        assertEquals("SUCCESS", value(call(ResourceType.API, "DELETE", id, null), "apiResponse", "responseStatus"));
    }

    @Test
    void routesAnEntitySetRequestToTheNativeService() throws Exception {
        HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
        assertEquals("{\"value\":[{\"ID\":1,\"Name\":\"Bread\"}]}", MediatorHttpHandlerTest.send("GET", "/gateway/" + name + "/1.0/Products", null, response));
        // This proves that the version segment and the gateway prefix were replaced by the native
        // path.
        assertEquals("GET /odata/Products", seen);
        assertEquals(200, response.getResponseCode());
    }

    /** An entity set the service does not have is answered by the gateway (404, naming the resource). */
    @Test
    void answersUnknownEntitySets() throws Exception {
        // Without this reset, seen would still hold an earlier test's request and the null check
        // below could not fail.
        seen = null;
        HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
        String body = MediatorHttpHandlerTest.send("GET", "/gateway/" + name + "/1.0/Orders", null, response);
        assertEquals(404, response.getResponseCode());
        assertTrue(body.contains("Resource Orders not found"), body);
        // A null value shows the 404 came from the gateway and nothing reached the native service.
        assertNull(seen);
    }

    /** A segment with a malformed percent escape makes the path unknown (404); it is not dropped to match Products. */
    @Test
    void answersPathsWithAMalformedEscape() throws Exception {
        seen = null;
        HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
        // "%zz" is not a valid percent escape because z is not a hex digit; the 404 together with
        // a null seen shows the segment was not dropped to leave /Products.
        MediatorHttpHandlerTest.send("GET", "/gateway/" + name + "/1.0/Products/%zz", null, response);
        assertEquals(404, response.getResponseCode());
        assertNull(seen);
    }
}
