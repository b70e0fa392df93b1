/*
 * Describes a webhook subscription: where calls are sent (config), which events trigger them, and
 * whether it is active. Jackson maps it to and from JSON, leaving out null fields on output and
 * skipping unknown ones on input. The Document annotation ties it to the webhooks type in a
 * gateway index whose name is filled in from a pattern, and getEntityId gives the id to the
 * GatewayEntity contract without adding a JSON property.
 */
package com.zallador.apigateway.webhook;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(indexName = "gateway_{0}", typeName = "webhooks")
@ApiModel(value = "Webhook", description = "This model contains details about a webhook in API Gateway")
public class Webhook implements GatewayEntity, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @ApiModelProperty(name = "id", value = "A unique ID for the webhook", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id;

    @ApiModelProperty(name = "config", value = "Webhook configuration details like url, headers, etc", required = true)
    private WebhookConfig config;

    /**
     * Serialized as the events' wire strings, such as apigateway:server:started, because
     * WebhookEventType writes its name through JsonValue.
     */
    @ApiModelProperty(name = "events", value = "The list of interested events this webhook is subscribed for", required = true)
    private List<WebhookEventType> events;

    /**
     * A primitive, so it is false unless set and is never dropped by the non-null rule.
     */
    @ApiModelProperty(name = "active", value = "Specifies whether this webhook is active or not. Default value is false.")
    private boolean active;

    /**
     * Starts with an empty list so callers get a list rather than null when no events are set.
     */
    public Webhook() {
        this.events = new ArrayList<>();
    }

    /**
     * Keeps the given list itself, so later changes to it show in this webhook, and a null list
     * stays null.
     */
    public Webhook(WebhookConfig config, List<WebhookEventType> events, boolean active) {
        this.config = config;
        this.events=events;
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public WebhookConfig getConfig() {
        return config;
    }

    public void setConfig(WebhookConfig config) {
        this.config = config;
    }

    public List<WebhookEventType> getEvents() {
        return events;
    }

    public void setEvents(List<WebhookEventType> events) {
        this.events = events;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    @JsonIgnore
    public String getEntityId() {
        return id;
    }

}
