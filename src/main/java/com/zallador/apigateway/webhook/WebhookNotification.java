package com.zallador.apigateway.webhook;

/**
 * A notification posted to the webhooks registered for its event: the event, when it happened,
 * the host that sends it, and the event's data.
 */
public class WebhookNotification {

    private final WebhookEventType event;
    private final long timestamp;
    private final Object data;
    private String sender;

    public WebhookNotification(WebhookEventType event, Object data) {
        this.event = event;
        this.data = data;
        this.timestamp = System.currentTimeMillis();
    }

    public WebhookEventType getEvent() {
        return event;
    }

    /** When the notification was created, in milliseconds since the epoch. */
    public long getTimestamp() {
        return timestamp;
    }

    public Object getData() {
        return data;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
}
