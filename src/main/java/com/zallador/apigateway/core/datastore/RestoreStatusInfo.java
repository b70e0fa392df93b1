/*
 * Mutable result of a restore status check, as returned by getRestoreStatus. It carries cluster
 * status text, a completion flag, a message, per-shard details and the cluster health response,
 * each set and read through plain accessors.
 */
package com.zallador.apigateway.core.datastore;

import java.util.List;

public class RestoreStatusInfo {
    private String clusterStatus;
    /**
     * The accessors are isCompleted() and setCompleted(), so bean-style mapping sees a property
     * named completed rather than isCompleted.
     */
    private boolean isCompleted;

    public String getClusterStatus() {
        return clusterStatus;
    }

    public void setClusterStatus(String clusterStatus) {
        this.clusterStatus = clusterStatus;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<ShardDetails> getShardStatus() {
        return shardStatus;
    }

    public void setShardStatus(List<ShardDetails> shardStatus) {
        this.shardStatus = shardStatus;
    }

    /**
     * Declared below the accessors; the list and the health response stay null until set.
     */
    private String message;
    private List<ShardDetails> shardStatus;
    private ClusterHealthResponse clusterHealthResponse;

    public ClusterHealthResponse getClusterHealthResponse() {
        return clusterHealthResponse;
    }

    public void setClusterHealthResponse(ClusterHealthResponse clusterHealthResponse) {
        this.clusterHealthResponse = clusterHealthResponse;
    }
}
