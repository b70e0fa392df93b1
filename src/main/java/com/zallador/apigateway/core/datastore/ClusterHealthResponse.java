/*
 * Holds a cluster health answer that Jackson binds from JSON, mapping its snake_case keys onto
 * these fields and ignoring any other keys.
 */
package com.zallador.apigateway.core.datastore;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The data store's cluster health answer: status is "green", "yellow" or "red".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClusterHealthResponse {

    @JsonProperty("cluster_name")
    private String clusterName;

    /**
     * Kept as the raw string; nothing here checks it against the three documented values.
     */
    @JsonProperty("status")
    private String status;

    /**
     * As a primitive int, this reads as 0 when the JSON has no number_of_nodes key.
     */
    @JsonProperty("number_of_nodes")
    private int numberOfNodes;

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getNumberOfNodes() {
        return numberOfNodes;
    }

    public void setNumberOfNodes(int numberOfNodes) {
        this.numberOfNodes = numberOfNodes;
    }
}
