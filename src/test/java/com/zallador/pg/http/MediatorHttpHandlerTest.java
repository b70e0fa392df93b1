package com.zallador.pg.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.UserManager;
import com.wm.net.HttpHeader;
import com.wm.net.HttpOutputStream;
import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.MockService;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.importer.impl.ImporterFactoryTest;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * Runtime traffic: a client's request to /gateway/{api}/{version}/... that the host hands to the "gateway" handler
 * is routed to the API's native service (played here on 127.0.0.1), and the native answer goes back to the client.
 */
class MediatorHttpHandlerTest {

    /**
     * OpenAPI template shared with the other gateway test classes. PORT is replaced with a real
     * port, and the title becomes the API name in the /gateway/{title}/1.0 path, so callers
     * replace TrafficOrders to get distinct APIs. Only GET on /orders/{id} and POST on /orders are
     * declared, which gives the tests their 404 and 405 cases.
     */
    static final String ORDERS = "openapi: 3.0.1\n"
            + "info:\n  title: TrafficOrders\n  version: '1.0'\n"
            + "servers:\n  - url: http://127.0.0.1:PORT/native\n"
            + "paths:\n"
            + "  /orders/{id}:\n    get:\n      parameters:\n        - name: id\n          in: path\n"
            + "          required: true\n          schema:\n            type: string\n"
            + "      responses:\n        '200':\n          description: ok\n"
            + "  /orders:\n    post:\n      responses:\n        '201':\n          description: ok\n";

    /**
     * Bound to port 0, so the OS picks a free port; it is read back through getAddress().getPort()
     * when the template is filled in.
     */
    private static HttpServer nativeService;

    private static RESTGatewayAPI[] apis;

    /**
     * Written by the server's handler thread and read by the test thread, hence volatile. The
     * format is "METHOD URI CONTENT-TYPE BODY", and a missing Content-Type prints as "null".
     */
    private static volatile String seen;

    @BeforeAll
    static void deploy() throws Exception {
        GatewayStart.behindLicenceCheck();
        nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the request, then answers with a fixed JSON body: 201 for POST and 200
        // otherwise, so the tests can see whether the gateway passes the native status through.
        nativeService.createContext("/", exchange -> {
            seen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = "{\"id\":\"7\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The body length is passed here, so the response is sent with a fixed length rather
            // than chunked.
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 201 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        nativeService.start();
        // The second API's native port has no server behind it.
        int closedPort;
        // The socket is bound to a free port and closed again at once, so nothing listens on
        // closedPort afterwards; requests to the second API fail to connect.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = closed.getLocalPort();
        }
        // The second API is also renamed to ClosedOrders, so its /gateway path differs from the
        // first API's.
        apis = new RESTGatewayAPI[] {deploy("traffic-orders", ORDERS.replace("PORT", String.valueOf(nativeService.getAddress().getPort()))),
                deploy("closed-orders", ORDERS.replace("PORT", String.valueOf(closedPort)).replace("TrafficOrders", "ClosedOrders"))};
    }

    /**
     * Imports the definition as an OpenAPI file, sets the id that is later used to deactivate and
     * delete it, registers the API with the engine and activates it; the other test classes reuse
     * this method.
     */
    static RESTGatewayAPI deploy(String id, String definition) throws Exception {
        RESTGatewayAPI api = ImporterFactoryTest.importFile(definition, id + ".yaml", "openapi");
        api.setId(id);
        DefaultAPIGatewayEngine.getInstance().registerAPI(api);
        return activate(api);
    }

    static RESTGatewayAPI activate(RESTGatewayAPI api) throws Exception {
        APIManager apiManager = BeanConfigUtil.getInstance().getBean(APIManager.BEAN_NAME);
        APIResponse activated = apiManager.activateAPI(api, new ImporterContext());
        // errorReason is used as the assertion message, so a failed activation reports why it
        // failed.
        assertEquals(APIResponse.ResponseStatus.SUCCESS, activated.getResponseStatus(), activated.getErrorReason());
        return api;
    }

    @AfterAll
    static void undeploy() throws Exception {
        // Only the result of delete is asserted; the result of deactivate is not checked.
        nativeService.stop(0);
        APIManager apiManager = BeanConfigUtil.getInstance().getBean(APIManager.BEAN_NAME);
        for (RESTGatewayAPI api : apis) {
            apiManager.deactivateAPI(api, new ImporterContext());
            assertEquals(APIResponse.ResponseStatus.SUCCESS, apiManager.deleteApi(api, new ImporterContext()).getResponseStatus());
        }
    }

    @Test
    void routesRequestsToTheNativeServiceAndAnswersWithItsResponse() throws Exception {
        HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
        // Traced: the gateway prefix /gateway/TrafficOrders/1.0 is dropped, the server's /native
        // base is prepended, and the query ?full=true is kept. With no body there is no
        // Content-Type, so seen ends in "null " followed by an empty body.
        assertEquals("{\"id\":\"7\"}", send("GET", "/gateway/TrafficOrders/1.0/orders/7?full=true", null, response));
        assertEquals("GET /native/orders/7?full=true null ", seen);
        assertEquals(200, response.getResponseCode());
        assertEquals("application/json", response.getFieldValue("Content-Type"));

        HttpHeader created = new HttpHeader(HttpHeader.RESPONSE);
        // state() adds Content-Type application/json and Content-Length for a non-null body, and
        // seen shows that both the header and the body reached the native service unchanged.
        assertEquals("{\"id\":\"7\"}", send("POST", "/gateway/TrafficOrders/1.0/orders", "{\"item\":2}", created));
        assertEquals("POST /native/orders application/json {\"item\":2}", seen);
        assertEquals(201, created.getResponseCode());
    }

    /** Unknown APIs, resources and methods are answered by the gateway; an unreachable native service gives 502. */
    @Test
    void answersWhatItCannotRouteItself() throws Exception {
        // Cleared first, so the assertNull below proves that none of the four requests reached the
        // native server.
        seen = null;
        // Each row holds a method, a path and the expected status: an unknown API name, an
        // undeclared sub-resource, a method the resource does not declare, and the API whose port
        // has no listener.
        String[][] requests = {{"GET", "/gateway/NoSuchOrders/1.0/orders/7", "404"}, {"GET", "/gateway/TrafficOrders/1.0/orders/7/lines", "404"},
                {"DELETE", "/gateway/TrafficOrders/1.0/orders/7", "405"}, {"GET", "/gateway/ClosedOrders/1.0/orders/7", "502"}};
        for (String[] request : requests) {
            HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
            send(request[0], request[1], null, response);
            // The request path is the assertion message, so a failure names the row that failed.
            assertEquals(Integer.parseInt(request[2]), response.getResponseCode(), request[1]);
        }
        assertNull(seen);
        // The "mediator" directive serves APIs only when the REST service redirect is on.
        assertFalse(HTTPDispatch.dispatch(state("GET", "/mediator/TrafficOrders/1.0/orders/7", null, new ByteArrayOutputStream(),
                new HttpHeader(HttpHeader.RESPONSE))));
        // This call bypasses send(), so the thread's current state set by state() has to be
        // cleared here.
        InvokeState.setCurrentState(null);
    }

    /** A mock with no response for the asked code answers with its first one, under a code a client can read. */
    @Test
    void mockWithoutTheAskedResponseAnswersWithItsFirst() throws Exception {
        // The definition's only response code is the range '2XX', so a request for 404 asks for a
        // response the mock does not have.
        String definition = "openapi: 3.0.1\ninfo:\n  title: MockedOrders\n  version: '1.0'\n"
                + "servers:\n  - url: http://127.0.0.1:1/native\n"
                + "paths:\n  /orders:\n    get:\n      responses:\n        '2XX':\n          description: ok\n";
        RESTGatewayAPI api = ImporterFactoryTest.importFile(definition, "mocked-orders.yaml", "openapi");
        api.setId("mocked-orders");
        // Mocking is enabled and default responses are generated from the definition before the
        // API is registered and activated.
        MockService mock = new MockService();
        mock.setEnableMock(true);
        api.setMockService(mock);
        api.generateDefaultMockedResponses();
        DefaultAPIGatewayEngine.getInstance().registerAPI(api);
        activate(api);
        APIManager apiManager = BeanConfigUtil.getInstance().getBean(APIManager.BEAN_NAME);
        try {
            HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
            send("GET", "/gateway/MockedOrders/1.0/orders?expectedStatusCode=404", null, response);
            // Traced: 404 is not among the mocked responses, so the first one ('2XX') answers, and
            // the client gets the readable code 200.
            assertEquals(200, response.getResponseCode());
        } finally {
            // Cleanup runs in finally, so a failed assertion still removes MockedOrders.
            apiManager.deactivateAPI(api, new ImporterContext());
            apiManager.deleteApi(api, new ImporterContext());
        }
    }

    /** Hands the request to the host's dispatcher as the host does; returns the response body. */
    static String send(String method, String url, String body, HttpHeader responseHeader, String... headers) throws Exception {
        // Captures everything the handler writes, both the status line with its headers and the
        // body.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            HTTPDispatch.dispatch(state(method, url, body, out, responseHeader, headers));
        } finally {
            // Clears the thread-local state that state() installed, so a later dispatch on this
            // thread does not inherit its session.
            InvokeState.setCurrentState(null);
        }
        String response = out.toString(StandardCharsets.UTF_8);
        // A handler that only set the response header wrote nothing.
        int head = response.indexOf("\r\n\r\n");
        // Example: for "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n\r\n{\"id\":\"7\"}",
        // head points at the blank line, and head + 4 is the first byte of the body.
        return head < 0 ? "" : response.substring(head + 4);
    }

    /**
     * Extra headers come as name-value pairs; an odd count makes headers[i + 1] go out of bounds.
     */
    private static HTTPState state(String method, String url, String body, ByteArrayOutputStream out, HttpHeader responseHeader,
            String... headers) {
        // The request type comes from the method name, and the URL keeps its query string for the
        // handler to parse.
        HttpHeader header = new HttpHeader(HttpHeader.REQUEST, HttpHeader.getRequestType(method), url);
        header.addField("Host", "127.0.0.1:5555");
        for (int i = 0; i < headers.length; i += 2) {
            header.addField(headers[i], headers[i + 1]);
        }
        // A null body gives an empty stream and no content headers. Content-Length counts UTF-8
        // bytes, not characters, and any non-null body is labelled JSON, even an XML body.
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            header.addField("Content-Type", "application/json");
            header.addField("Content-Length", String.valueOf(bytes.length));
        }
        InvokeState invokeState = new InvokeState();
        // The session belongs to the host's "Default" user and is made the thread's current state
        // until send() clears it.
        invokeState.setSession(new Session("client", 60000, UserManager.getUser("Default")));
        InvokeState.setCurrentState(invokeState);
        // The response writes into out and fills responseHeader, which is how send() and its
        // callers read the body and status. The listed address and port 5555 match the Host header
        // added above.
        return new HTTPState(invokeState, new HTTPRequest(header, new ByteArrayInputStream(bytes)),
                new HTTPResponse(new HttpOutputStream(out, responseHeader)), "HTTP", "127.0.0.1", 5555, "127.0.0.1");
    }
}
