package com.zallador.apigateway.api.model.operations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reply of a bulk request of the data store, as read from its JSON:
 * {"took":30,"errors":true,"items":[{"index":{"_id":"1","status":400,"error":{"reason":"..."}}}]}.
 * Each item becomes an {@link Item}; an item carrying an "error" counts as failed.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BulkResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private long took;
    private boolean errors;
    private List<Item> items = new ArrayList<>();

    public long getTook() {
        return took;
    }

    public void setTook(long took) {
        this.took = took;
    }

    public boolean isErrors() {
        return errors;
    }

    public void setErrors(boolean errors) {
        this.errors = errors;
    }

    @JsonProperty("items")
    public List<Item> getItems() {
        return items;
    }

    /**
     * Reads both the data store form (one operation name per entry, e.g. "index", holding "_id"
     * and maybe "error") and the plain Item form (with "id", "failed", "failureMessage").
     */
    @JsonProperty("items")
    public void setItems(List<Map<String, Object>> rawItems) {
        this.items = new ArrayList<>();
        if (rawItems == null) {
            return;
        }
        for (Map<String, Object> raw : rawItems) {
            if (raw == null) {
                continue;
            }
            Map<?, ?> details = raw;
            if (raw.size() == 1) {
                Object only = raw.values().iterator().next();
                if (only instanceof Map) {
                    details = (Map<?, ?>) only;
                }
            }
            this.items.add(toItem(details));
        }
    }

    private static Item toItem(Map<?, ?> details) {
        Item item = new Item();
        Object id = details.containsKey("_id") ? details.get("_id") : details.get("id");
        item.setId(id == null ? null : id.toString());
        Object error = details.get("error");
        if (error != null) {
            item.setFailed(true);
            if (error instanceof Map && ((Map<?, ?>) error).get("reason") != null) {
                item.setFailureMessage(((Map<?, ?>) error).get("reason").toString());
            } else {
                item.setFailureMessage(error.toString());
            }
        } else {
            item.setFailed(Boolean.TRUE.equals(details.get("failed")));
            Object message = details.get("failureMessage");
            item.setFailureMessage(message == null ? null : message.toString());
        }
        return item;
    }

    /**
     * True when the data store flagged errors or any item failed.
     */
    public boolean hasFailures() {
        if (errors) {
            return true;
        }
        for (Item item : items) {
            if (item.isFailed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * One line naming every failed item with its id and reason.
     */
    @JsonIgnore
    public String buildFailureMessage() {
        StringBuilder sb = new StringBuilder("failure in bulk execution:");
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.isFailed()) {
                sb.append("\n[").append(i).append("]: id [").append(item.getId())
                        .append("], message [").append(item.getFailureMessage()).append("]");
            }
        }
        return sb.toString();
    }
}
