/*
 * Holds the result of an Elasticsearch index rollover call as Jackson reads it from the JSON
 * reply. Each field is bound to the snake_case key named in its annotation, and toString joins
 * every field into one log line.
 */
package com.zallador.apigateway.core.datastore.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Map;

/**
 * Contains rollover response managed to be fetched from Elastic Search instance.
 *
 */

public class RolloverResponse {

    @JsonProperty("old_index")
    private String oldIndex;

    @JsonProperty("new_index")
    private String newIndex;

    /**
     * Boxed, so it stays null when the reply has no rolled_over key; its accessors drop the is
     * prefix and are named getRolledOver and setRolledOver.
     */
    @JsonProperty("rolled_over")
    private Boolean isRolledOver;

    @JsonProperty("dry_run")
    private Boolean isDryRun;

    /**
     * Maps each rollover condition string to whether it was met; it may be null when the reply has
     * no conditions key.
     */
    @JsonProperty("conditions")
    private Map<String, Boolean> conditions;

    @JsonProperty("acknowledged")
    private Boolean isAcknowledged;

    public Boolean getRolledOver() {
        return isRolledOver;
    }

    public void setRolledOver(Boolean rolledOver) {
        isRolledOver = rolledOver;
    }

    public String getOldIndex() {
        return oldIndex;
    }

    public void setOldIndex(String oldIndex) {
        this.oldIndex = oldIndex;
    }

    public String getNewIndex() {
        return newIndex;
    }

    public void setNewIndex(String newIndex) {
        this.newIndex = newIndex;
    }

    public Boolean getDryRun() {
        return isDryRun;
    }

    public void setDryRun(Boolean dryRun) {
        isDryRun = dryRun;
    }

    public Map<String, Boolean> getConditions() {
        return conditions;
    }

    public void setConditions(Map<String, Boolean> conditions) {
        this.conditions = conditions;
    }

    public Boolean getAcknowledged() {
        return isAcknowledged;
    }

    public void setAcknowledged(Boolean acknowledged) {
        isAcknowledged = acknowledged;
    }

    @Override
    public String toString() {
        // The conditions map is wrapped by Arrays.asList, so it prints as a one-element list, with
        // the whole map inside square brackets.
        return "isAcknowledged: " +
                isAcknowledged +
                ", rolledOver: " +
                isRolledOver +
                ", oldIndex: " +
                oldIndex +
                ", newIndex: " +
                newIndex +
                ", dryRun: " +
                isDryRun +
                ", conditions: " + Arrays.asList(conditions);
    }
}
