/*
 * Delegates webhook save, lookup, listing and delete calls to a webhook repository, with one
 * filtered listing by event type and active flag.
 */
package com.zallador.apigateway.core.persistence.handlers;

import com.zallador.apigateway.core.datastore.repo.WebhookRepository;
import com.zallador.apigateway.webhook.Webhook;
import com.zallador.apigateway.webhook.WebhookEventType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebhookPersistanceHandler {
    final private WebhookRepository webhookRepository;

    public WebhookPersistanceHandler(WebhookRepository webhookRepository) {
        this.webhookRepository = webhookRepository;
    }

    public void save(Webhook webhook) {
        webhookRepository.index(webhook);
    }

    public Webhook get(String id) {
        return webhookRepository.findOne(id);
    }
    public List<Webhook> getAll () {
        return webhookRepository.findAll();
    }

    /**
     * Always filters on events. The active="true" filter is added only when active is true, so
     * passing false returns matching webhooks regardless of their active state.
     */
    public List<Webhook> getAll(WebhookEventType eventType, boolean active){
        Map<String,String> fields = new HashMap<>();
        fields.put("events",eventType.toString());
        if(active){
            fields.put("active",Boolean.TRUE.toString());
        }
        return webhookRepository.byFilter(fields);
    }

    public void delete(String id) {
        webhookRepository.delete(id);
    }
}
