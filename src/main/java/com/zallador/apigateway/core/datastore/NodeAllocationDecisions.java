/*
 * Describes one node's allocation decision as bound from JSON. It holds the node id, name,
 * transport address, the decision text and an array of per-decider results, with each field mapped
 * from a snake_case key by @JsonProperty.
 */
package com.zallador.apigateway.core.datastore;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Silences the can-be-final inspection; the fields must stay non-final because Jackson and the
 * setters assign them after construction.
 */
@SuppressWarnings("CanBeFinal")
class NodeAllocationDecisions {

    @JsonProperty("node_id")
    private String nodeId;

    @JsonProperty("node_name")
    private String nodeName;

    @JsonProperty("transport_address")
    private String transportAddress;

    @JsonProperty("node_decision")
    private String nodeDecision;


    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getTransportAddress() {
        return transportAddress;
    }

    public void setTransportAddress(String transportAddress) {
        this.transportAddress = transportAddress;
    }

    public String getNodeDecision() {
        return nodeDecision;
    }

    public void setNodeDecision(String nodeDecision) {
        this.nodeDecision = nodeDecision;
    }

    public Deciders[] getDeciders() {
        return deciders;
    }

    public void setDeciders(Deciders[] deciders) {
        this.deciders = deciders;
    }

    /**
     * Declared after the accessors; it stays null when the deciders key is absent from the JSON.
     */
    @JsonProperty("deciders")
    private Deciders[] deciders;
}
