/*
 * Stores webhooks through an injected WebhookPersistanceHandler and tells other cluster nodes
 * about each create, update or delete by webhook id. Every write records a success or failure
 * audit event. A failure is audited only when it is a RuntimeException, and it is rethrown after
 * the audit. Reads go straight to the handler with no caching here. Create always assigns a fresh
 * UUID, so any id the caller set is replaced.
 */
package com.zallador.apigateway.core.manager;

import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.persistence.handlers.WebhookPersistanceHandler;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.webhook.Webhook;
import com.zallador.apigateway.webhook.WebhookEventType;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.List;

public class WebhookManager extends BaseManager<Webhook> {
    public static final String BEAN_NAME = "webhookManager";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(WebhookManager.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Given at construction and used for every read and write in this class.
     */
    private WebhookPersistanceHandler persistanceHandler;

    public WebhookManager(WebhookPersistanceHandler persistanceHandler) {
        super(NotifierType.WEBHOOK_MANAGER, GatewayEntityType.WEBHOOK);
        this.persistanceHandler = persistanceHandler;

    }

    /**
     * The id is overwritten before saving, so the caller's object carries the new id afterwards.
     * The notification goes out only after a successful save, and the SUCCESS audit only after the
     * notification.
     */
    public void createWebhook(Webhook webhook) {
        try {
            LOG_RES.logger().debugString(() -> "Creating webhook");
            webhook.setId(PGUuidStringGenerator.generate());
            persistanceHandler.save(webhook);
            sendCreateNotification(webhook.getId());
            LOG_RES.logger().debugString(() -> "Successfully created webhook");
        } catch (RuntimeException e) {
            CoreUtils.createAuditlogEvent(webhook.getEntityId(), AuditlogObjectType.WEBHOOK_MANAGEMENT.name(),
                    webhook, AuditlogActionType.CREATE.name(), AuditlogEventStatus.FAILED,
                    "Webhook create operation has been failed");
            throw e;
        }

        CoreUtils.createAuditlogEvent(webhook.getEntityId(), AuditlogObjectType.WEBHOOK_MANAGEMENT.name(),
                webhook, AuditlogActionType.CREATE.name(), AuditlogEventStatus.SUCCESS,
                "Webhook has been created successfully");
    }

    /**
     * Returns null when the handler finds nothing for the id.
     */
    public Webhook getWebhookById(String id) {
        LOG_RES.logger().debugString(() -> "Read plan - " + id);
        Webhook webhook = persistanceHandler.get(id);
        if(webhook == null) {
            LOG_RES.logger().debugString(() -> "Could not be able to locate the webhook - " + id);
            return null;
        }
        return webhook;
    }

    public List<Webhook> getAllWebhooks() {
        LOG_RES.logger().debugString(() -> "Read all available webhooks");
        return persistanceHandler.getAll();
    }

    /**
     * Returns the webhooks subscribed to the given event type whose active state matches the flag.
     */
    public List<Webhook> getWebhooksByEventType(WebhookEventType event, boolean active) {
        LOG_RES.logger().debugString(() -> "Read all available webhooks based on query");
        return persistanceHandler.getAll(event, active);
    }

    /**
     * Saves the whole object under its existing id with no existence check. Whatever the handler's
     * save does with an unknown id applies here too.
     */
    public void updateWebhook(Webhook webhook) {
        try {
            LOG_RES.logger().debugString(() -> "Updating webhook - " + webhook.getId());
            persistanceHandler.save(webhook);
            sendUpdateNotification(webhook.getId());
            LOG_RES.logger().debugString(() -> "Successfully updated webhook - " + webhook.getId());
        } catch (RuntimeException e) {
            CoreUtils.createAuditlogEvent(webhook.getEntityId(), AuditlogObjectType.WEBHOOK_MANAGEMENT.name(),
                    webhook, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.FAILED,
                    "Webhook update operation has been failed");
            throw e;
        }

        CoreUtils.createAuditlogEvent(webhook.getEntityId(), AuditlogObjectType.WEBHOOK_MANAGEMENT.name(),
                webhook, AuditlogActionType.UPDATE.name(), AuditlogEventStatus.SUCCESS,
                "Webhook has been updated successfully");
    }

    /**
     * The webhook is never loaded, so the audit object is a JSON payload holding only the id. A
     * failure in either the delete or the notification produces the FAILED audit.
     */
    public void deleteWebhook(String id) {
        JsonObject payload = new JsonObject();
        payload.addProperty("webhookId", id);

        try {
            LOG_RES.logger().debugString(() -> "Deleting webhook - " + id);
            persistanceHandler.delete(id);
            sendDeleteNotification(id);
        } catch (RuntimeException e) {
            CoreUtils.createAuditlogEvent(id, AuditlogObjectType.WEBHOOK_MANAGEMENT.name(),
                    payload.toString(), AuditlogActionType.DELETE.name(), AuditlogEventStatus.FAILED,
                    "Webhook delete operation has been failed");
            throw e;
        }

        CoreUtils.createAuditlogEvent(id, AuditlogObjectType.WEBHOOK_MANAGEMENT.name(), payload.toString(),
                AuditlogActionType.DELETE.name(), AuditlogEventStatus.SUCCESS,
                "Webhook has been deleted successfully");

    }

}
