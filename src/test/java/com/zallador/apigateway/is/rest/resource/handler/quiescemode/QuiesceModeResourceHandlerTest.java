/*
 * Tests the quiesce mode handler: switching design time in and out of quiesce mode and notifying
 * webhooks. A local HttpServer plays the webhook endpoint and queues each notification body, and a
 * webhook subscribed to the design time completion event points at it. Each PUT that changes the
 * mode is expected to produce one notification, which the test takes from the queue. A PUT asking
 * for the mode already in force is a conflict. Each test starts the gateway itself, as there is no
 * @BeforeAll.
 */
package com.zallador.apigateway.is.rest.resource.handler.quiescemode;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.exceptions.ResourceConflictException;

/**
 * /quiescemode: design time is quiesced (the REST handlers are swapped) and the webhooks of its completion event are
 * told (a webhook endpoint is played on 127.0.0.1).
 */
class QuiesceModeResourceHandlerTest {

    @Test
    void designTimeIsQuiescedAndWebhookTold() throws Exception {
        GatewayStart.behindLicenceCheck();
        // Notification bodies from the endpoint's thread; with a capacity of 4, add throws
        // IllegalStateException once full.
        BlockingQueue<String> notifications = new ArrayBlockingQueue<>(4);
        HttpServer endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path is accepted, so the /hook path in the webhook url reaches this context.
        endpoint.createContext("/", exchange -> {
            notifications.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        endpoint.start();
        // The webhook subscribes only to the design time completion event, and its id is kept for
        // the delete in finally.
        String webhook = call(ResourceType.WEBHOOK, "POST", "json", "{\"config\":{\"url\":\"http://127.0.0.1:"
                + endpoint.getAddress().getPort() + "/hook\"},\"events\":[\"migration:quiesce:designtime:completed\"],\"active\":true}")
                .json().get("id").asText();
        try {
            String quiet = "{\"enable\":true,\"block\":\"designtime\"}";
            assertEquals("success", call(ResourceType.QUIESCEMODE, "PUT", "json", quiet).json().get("status").asText());
            // Waits up to 10 seconds for the endpoint to receive the notification; poll returns
            // null on timeout.
            JsonNode told = new ObjectMapper().readTree(notifications.poll(10, TimeUnit.SECONDS));
            assertEquals("migration:quiesce:designtime:completed", told.get("event").asText());
            assertTrue(told.get("data").get("enable").asBoolean());
            // GET reports the mode now in force.
            assertTrue(call(ResourceType.QUIESCEMODE, "GET").json().get("enable").asBoolean());
            // The mode it is already in is a conflict.
            assertThrows(ResourceConflictException.class, () -> call(ResourceType.QUIESCEMODE, "PUT", "json", quiet));

            // Switching back out sends a second notification, with enable false, and leaves design
            // time active for later tests.
            call(ResourceType.QUIESCEMODE, "PUT", "json", "{\"enable\":false,\"block\":\"designtime\"}");
            assertEquals(false, new ObjectMapper().readTree(notifications.poll(10, TimeUnit.SECONDS)).get("data").get("enable").asBoolean());
        } finally {
            // The webhook and the endpoint are removed even when an assertion fails.
            call(ResourceType.WEBHOOK, "DELETE", "$resourceID", webhook);
            endpoint.stop(0);
        }
    }

    @Test
    void aRequestWithoutEnableGoesActive() throws Exception {
        GatewayStart.behindLicenceCheck();
        // Quiesce is switched on first, so that the request without enable below is a change and
        // not a conflict.
        call(ResourceType.QUIESCEMODE, "PUT", "json", "{\"enable\":true,\"block\":\"designtime\"}");
        // A body without enable succeeds and takes design time out of quiesce mode.
        assertEquals("success", call(ResourceType.QUIESCEMODE, "PUT", "json", "{\"block\":\"designtime\"}").json().get("status").asText());
    }
}
