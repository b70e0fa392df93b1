/*
 * A plain bean that Jackson fills from JSON through its setters. Fields missing from the JSON stay
 * null, and JSON fields it does not declare are skipped because of the class annotation.
 */
package com.zallador.apigateway.core.datastore;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One decider of a shard allocation explanation: its name, its decision and why.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Deciders {

    private String decider;
    /**
     * Stored as whatever text the server sends, with no check against a fixed set of values.
     */
    private String decision;
    private String explanation;

    public String getDecider() {
        return decider;
    }

    public void setDecider(String decider) {
        this.decider = decider;
    }

    public String getDecision() {
        return decision;
    }

    public void setDecision(String decision) {
        this.decision = decision;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }
}
