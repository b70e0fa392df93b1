package com.zallador.pg.webhook;

import com.zallador.apigateway.webhook.WebhookNotification;

/**
 * Sends gateway event notifications to the webhooks registered for their event type.
 */
public interface IWebhookNotificationManager {

    void notify(WebhookNotification notification);
}
