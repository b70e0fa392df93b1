/*
 * Drives the webhook REST resource through the shared call helper and reads its JSON answers. One
 * test creates, lists, updates, reads and deletes a webhook. Another checks that threads started
 * by a notification have ended within ten seconds. A third checks the error cases for unknown ids
 * and for a DELETE with no id. The two tests that create a webhook delete it again, so the listing
 * in the first sees only what it created plus what else the store holds.
 */
package com.zallador.apigateway.is.rest.resource.handler.webhooks;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.wm.app.b2b.server.ServerThread;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.webhook.WebhookEventType;
import com.zallador.apigateway.webhook.WebhookNotification;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.webhook.IWebhookNotificationManager;

/** /webhooks: the endpoints told of gateway events; the answers are JSON bodies. */
class WebhookResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        // Runs once, before any test, because every test goes through the gateway's handlers.
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void webhookIsCreatedListedUpdatedAndDeleted() throws Exception {
        // The answer to the POST carries the new webhook's id, which every later call in this test
        // uses.
        String id = call(ResourceType.WEBHOOK, "POST", "json", "{\"config\":{\"url\":\"http://127.0.0.1:1/hook\"},"
                + "\"events\":[\"migration:quiesce:all:completed\"],\"active\":true}").json().get("id").asText();
        JsonNode all = call(ResourceType.WEBHOOK, "GET").json().get("response");
        // findValuesAsText collects every "id" field in the listing, so other webhooks may exist;
        // the new id must appear exactly once.
        assertEquals(1, all.findValuesAsText("id").stream().filter(id::equals).count());

        // The PUT replaces url, events and active together; the GET below checks two of them.
        call(ResourceType.WEBHOOK, "PUT", "$resourceID", id, "json",
                "{\"config\":{\"url\":\"http://127.0.0.1:2/hook\"},\"events\":[\"apigateway:server:started\"],\"active\":false}");
        JsonNode updated = call(ResourceType.WEBHOOK, "GET", "$resourceID", id).json().get("response");
        assertEquals("apigateway:server:started", updated.get("events").get(0).asText());
        assertEquals(false, updated.get("active").asBoolean());

        // A successful DELETE answers 204 with no body, after which a GET on the same id throws
        // NotFoundException.
        assertEquals(204, call(ResourceType.WEBHOOK, "DELETE", "$resourceID", id).status);
        assertThrows(NotFoundException.class, () -> call(ResourceType.WEBHOOK, "GET", "$resourceID", id));
    }

    /** Each matching webhook is posted on a thread of its own, which ends once the post is done. */
    @Test
    void notificationThreadsEnd() throws Exception {
        String id = call(ResourceType.WEBHOOK, "POST", "json", "{\"config\":{\"url\":\"http://127.0.0.1:1/hook\"},"
                + "\"events\":[\"migration:reindex:core:completed\"],\"active\":true}").json().get("id").asText();
        try {
            // Snapshot of the live threads before the notification, so that only threads started
            // from here on are counted.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            ((IWebhookNotificationManager) BeanConfigUtil.getInstance().getBean("webhookNotificationManager"))
                    .notify(new WebhookNotification(WebhookEventType.MIGRATION_REINDEX_CORE_COMPLETED, null));
            // Counts ServerThread instances that are still alive and were not in the snapshot;
            // getAllStackTraces only returns live threads.
            Supplier<Long> left = () -> Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t instanceof ServerThread && !before.contains(t)).count();
            // Waits at most 100 rounds of 100 ms, that is ten seconds, and leaves early once the
            // count is zero.
            for (int i = 0; i < 100 && left.get() > 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, left.get());
        } finally {
            // Deleting in finally keeps this webhook from matching events in other tests even when
            // the assertion fails.
            call(ResourceType.WEBHOOK, "DELETE", "$resourceID", id);
        }
    }

    @Test
    void unknownWebhooksAreNotFound() {
        // A PUT or DELETE on an id that was never created must report not found rather than create
        // or ignore it.
        assertThrows(NotFoundException.class, () -> call(ResourceType.WEBHOOK, "PUT", "$resourceID", "webhookTest-none",
                "json", "{\"config\":{\"url\":\"http://127.0.0.1:2/hook\"}}"));
        assertThrows(NotFoundException.class, () -> call(ResourceType.WEBHOOK, "DELETE", "$resourceID", "webhookTest-none"));
        // Without a $resourceID a DELETE is refused as a method not allowed on the collection.
        assertThrows(MethodNotAllowedException.class, () -> call(ResourceType.WEBHOOK, "DELETE"));
    }
}
