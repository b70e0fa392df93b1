/*
 * Starts a local server standing in for the native GraphQL endpoint, then creates a GraphQL API
 * from a temporary schema file through the API resource handler. It points the API's
 * straightThroughRouting action at the server and activates it; undeploy deactivates and deletes
 * the API. Requests go through MediatorHttpHandlerTest.send. The static seen field records what
 * reached the native server, so tests can tell whether the gateway forwarded a request or answered
 * it itself. A random suffix in the API name keeps runs from clashing with APIs left by earlier
 * runs.
 */
package com.zallador.pg.http;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.data.IData;
import com.wm.net.HttpHeader;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.exceptions.BadRequestException;

/**
 * GraphQL traffic: a GraphQL API made from a schema and activated through the API resource handler answers a query a
 * client sends to /gql/{api}/{version} with the answer of its native GraphQL endpoint (played here on 127.0.0.1).
 */
class GraphQLHTTPHandlerTest {

    private static HttpServer nativeService;

    private static String id;

    private static String name;

    /**
     * Written on the server's thread and read on the test thread.
     */
    private static volatile String seen;

    @BeforeAll
    static void deploy() throws Exception {
        RestCalls.start();
        nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nativeService.createContext("/", exchange -> {
            // Joins method, URI and body into one string, separated by spaces; a request with no
            // body leaves a trailing space.
            seen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = "{\"data\":{\"hello\":\"world\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        nativeService.start();
        name = "graphqltest-gql-" + UUID.randomUUID();
        id = create(name, "type Query {\n  hello: String\n}\n");
        // The native endpoint goes into the API's routing action, as a client sets it.
        String action = PolicyUtils.getPolicyActionFromAPI(DefaultAPIGatewayEngine.getInstance().getAPI(id), "straightThroughRouting", "routing").getId();
        // The endpoint ends in ${sys:query_string}. A POST without a query string reaches
        // /graphql, while a GET's query string is appended, as the two checks in the first test
        // show.
        call(ResourceType.POLICYACTION, "PUT", action, null, "policyAction", doc("names", new IData[] {doc("value", "routing", "locale", "en")},
                "templateKey", "straightThroughRouting", "parameters", new IData[] {doc("templateKey", "endpointUri", "values",
                        new String[] {"http://127.0.0.1:" + nativeService.getAddress().getPort() + "/graphql${sys:query_string}"})}));
        // Activation must report isActive true before any test sends traffic.
        assertEquals(Boolean.TRUE, value(call(ResourceType.API, "PUT", id, "activate"), "apiResponse", "api", "isActive"));
    }

    @AfterAll
    static void undeploy() throws Exception {
        nativeService.stop(0);
        call(ResourceType.API, "PUT", id, "deactivate");
        // Deletion is checked by the SUCCESS status in the handler's answer.
        assertEquals("SUCCESS", value(call(ResourceType.API, "DELETE", id, null), "apiResponse", "responseStatus"));
    }

    @Test
    void answersAQueryWithTheNativeAnswer() throws Exception {
        HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
        String query = "{\"query\":\"{ hello }\"}";
        assertEquals("{\"data\":{\"hello\":\"world\"}}", MediatorHttpHandlerTest.send("POST", "/gql/" + name + "/1.0", query, response));
        assertEquals("POST /graphql " + query, seen);
        assertEquals(200, response.getResponseCode());
        // A GET query goes on with its query string.
        MediatorHttpHandlerTest.send("GET", "/gql/" + name + "/1.0?query=%7Bhello%7D", null, response);
        // The trailing space is the empty body of the GET.
        assertEquals("GET /graphql?query=%7Bhello%7D ", seen);
    }

    /** Other methods (405), paths below the API's endpoint and unknown APIs (404) are answered by the gateway. */
    @Test
    void answersWhatItCannotRouteItself() throws Exception {
        // Cleared first, so the final check proves that none of these requests was forwarded.
        seen = null;
        // Each row holds a method, a path and the expected status. PUT is not allowed on the
        // endpoint, while a path below it and an unknown API are not found.
        String[][] requests = {{"PUT", "/gql/" + name + "/1.0", "405"}, {"POST", "/gql/" + name + "/1.0/hello", "404"},
                {"POST", "/gql/graphqltest-no-such-gql/1.0", "404"}};
        for (String[] request : requests) {
            HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
            MediatorHttpHandlerTest.send(request[0], request[1], "{\"query\":\"{ hello }\"}", response);
            assertEquals(Integer.parseInt(request[2]), response.getResponseCode(), request[1]);
        }
        assertNull(seen);
    }

    /** A schema with a subscription is refused (400), and so is the activation of an API with no native endpoint. */
    @Test
    void refusesSubscriptionsAndApisWithoutEndpoint() throws Exception {
        assertThrows(BadRequestException.class, () -> create("graphqltest-gql-sub", "type Query {\n  a: String\n}\ntype Subscription {\n  b: String\n}\n"));
        // A schema without subscriptions is accepted, but this API never gets a routing endpoint,
        // so its activation fails; the API is deleted afterwards.
        String bare = create("graphqltest-gql-bare-" + UUID.randomUUID(), "type Query {\n  a: String\n}\n");
        assertThrows(BadRequestException.class, () -> call(ResourceType.API, "PUT", bare, "activate"));
        assertEquals("SUCCESS", value(call(ResourceType.API, "DELETE", bare, null), "apiResponse", "responseStatus"));
    }

    /** Creates a GraphQL API from the schema, as a client does with a schema file's URL; returns its id. */
    private static String create(String apiName, String sdl) throws Exception {
        // The schema goes into a temporary file, whose file: URL is passed as the url parameter.
        Path schema = Files.createTempFile("graphqltest-schema", ".graphql");
        try {
            Files.writeString(schema, sdl);
            return value(call(ResourceType.API, "POST", null, null, "type", "graphql", "url", schema.toUri().toString(),
                    "apiName", apiName, "apiVersion", "1.0"), "apiResponse", "api", "id");
        } finally {
            // Deleted in finally, so a create that throws, as the subscription schema does, still
            // removes the file.
            Files.delete(schema);
        }
    }
}
