package com.zallador.apigateway.is.rest.resource.handler.portalgateway;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.apigateway.portalinteractions.exceptions.ApiGatewayPublishException;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;

/**
 * /portalGateways: the API Portal destinations. Each one is published to its portal as a provider (the portal's REST
 * API is played here on 127.0.0.1; it refuses any user but portalUser).
 */
class PortalGatewayResourceHandlerTest {

    private static final String PORTAL_USER = "Basic " + Base64.getEncoder().encodeToString("portalUser:portalPass".getBytes(StandardCharsets.UTF_8));

    /**
     * Fixed resource id given to the refused POST, so the test can still GET and DELETE that
     * destination after the publish has thrown.
     */
    private static final String REFUSED = "5e1f0000-0000-4000-8000-000000000016";

    /**
     * Appended on the HTTP server's handler thread and read on the test thread, hence a concurrent
     * list rather than a plain ArrayList.
     */
    private static final List<String> portalRequests = new CopyOnWriteArrayList<>();

    private static HttpServer portal;

    private static String portalUrl;

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/abs/apirepository/", exchange -> {
            String method = exchange.getRequestMethod();
            portalRequests.add(method + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The link ends in provider-1, which the handler is expected to return as refId and
            // later use in the DELETE path; it is built on every request but only sent for a POST.
            byte[] answer = ("{\"link\":\"" + portalUrl + "/abs/apirepository/providers/provider-1\"}").getBytes(StandardCharsets.UTF_8);
            // The request is logged above before this check, so refused calls still appear in
            // portalRequests.
            if (!PORTAL_USER.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(401, -1);
            } else if ("POST".equals(method)) {
                exchange.sendResponseHeaders(201, answer.length);
                exchange.getResponseBody().write(answer);
            } else {
                // Any authorised non-POST request, such as the update PUT and the DELETE, gets an
                // empty 204.
                exchange.sendResponseHeaders(204, -1);
            }
            exchange.close();
        });
        portal.start();
        // Only known after binding; it is set before any test runs, so the answers and
        // destination() both see the real port.
        portalUrl = "http://127.0.0.1:" + portal.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        portal.stop(0);
    }

    /**
     * Builds a destination body from a gateway name and a portal user; for example
     * destination("portalTest", "intruder") points at this portal with a user the portal answers
     * with 401.
     */
    private static String destination(String name, String portalUser) {
        return "{\"gatewayName\":\"" + name + "\",\"gatewayURL\":\"http://127.0.0.1:5555\",\"gatewayUsername\":\"Administrator\","
                + "\"gatewayPassword\":\"manage\",\"externalPortal\":{\"type\":\"apiportal\",\"endpointURL\":\"" + portalUrl
                + "\",\"endpointUsername\":\"" + portalUser + "\",\"endpointPassword\":\"portalPass\"}}";
    }

    @Test
    void destinationIsPublishedUpdatedAndRemoved() throws Exception {
        HandlerCall created = call(ResourceType.PORTALGATEWAY, "POST", "json", destination("portalTest", "portalUser"));
        String id = (String) created.get("portalGatewayResponse", "id");
        assertEquals("provider-1", created.get("portalGatewayResponse", "refId"));
        assertEquals(true, created.get("portalGatewayResponse", "published"));
        // The publish body must begin with apiportaluuid set to the id the gateway gave the
        // destination.
        assertTrue(portalRequests.get(portalRequests.size() - 1).startsWith("POST /abs/apirepository/providers {\"apiportaluuid\":\"" + id));

        call(ResourceType.PORTALGATEWAY, "PUT", "$resourceID", id, "json", destination("portalTest_renamed", "portalUser"));
        HandlerCall got = call(ResourceType.PORTALGATEWAY, "GET", "$resourceID", id);
        assertEquals("portalTest_renamed", got.get("portalGatewayResponse", "gatewayName"));
        // The rename has to be pushed to the portal, so the newest portal request carries the new
        // name.
        assertTrue(portalRequests.get(portalRequests.size() - 1).contains("\"name\":\"portalTest_renamed\""));

        assertEquals(204, call(ResourceType.PORTALGATEWAY, "DELETE", "$resourceID", id).status);
        // The delete reuses provider-1 from the portal's link and sends no body, which is why the
        // logged entry ends in a space.
        assertEquals("DELETE /abs/apirepository/providers/provider-1 ", portalRequests.get(portalRequests.size() - 1));
        assertThrows(NotFoundException.class, () -> call(ResourceType.PORTALGATEWAY, "GET", "$resourceID", id));
    }

    @Test
    void badDestinationsAreRefused() throws Exception {
        // A name with other characters; an unknown destination; DELETE of the collection.
        assertThrows(BadRequestException.class, () -> call(ResourceType.PORTALGATEWAY, "POST", "json", destination("portal-test!", "portalUser")));
        // Updating an id that was never created is not found rather than created.
        assertThrows(NotFoundException.class, () -> call(ResourceType.PORTALGATEWAY, "PUT", "$resourceID", "portalTest-none", "json",
                destination("portalTest", "portalUser")));
        assertThrows(MethodNotAllowedException.class, () -> call(ResourceType.PORTALGATEWAY, "DELETE"));
        // The portal refuses the credentials: the destination stays, unpublished.
        assertThrows(ApiGatewayPublishException.class, () -> call(ResourceType.PORTALGATEWAY, "POST", "$resourceID", REFUSED,
                "json", destination("portalTest", "intruder")));
        // The failed publish leaves the destination stored, with published false.
        assertEquals(false, call(ResourceType.PORTALGATEWAY, "GET", "$resourceID", REFUSED).get("portalGatewayResponse", "published"));
        // Cleanup, since the destination survived the refused publish.
        call(ResourceType.PORTALGATEWAY, "DELETE", "$resourceID", REFUSED);
    }
}
