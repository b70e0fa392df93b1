/*
 * Holds the response of the Elasticsearch cluster allocation explain call for one shard, mapped by
 * Jackson from its snake_case field names. It records whether the shard can be allocated, the
 * explanation, and the per-node decisions. It is a plain bean with a getter and setter for each
 * field.
 */
package com.zallador.apigateway.core.datastore;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AllocationExplainResponse {

    @JsonProperty("index")
    private String index;
    /**
     * Boxed, so a missing shard number stays null, unlike primary, which defaults to false when
     * absent.
     */
    @JsonProperty("shard")
    private Integer shard;
    @JsonProperty("primary")
    private boolean primary;
    @JsonProperty("current_state")
    private String currentState;
    /**
     * Nested object, left null when the response omits it.
     */
    @JsonProperty("unassigned_info")
    private UnassignedInfo unassignedInfo;
    /**
     * Kept as the raw string from the response rather than an enum, so any value deserialises.
     */
    @JsonProperty("can_allocate")
    private String canAllocate;
    @JsonProperty("allocate_explanation")
    private String allocateExplanation;
    /**
     * One entry per node decision listed in the response; null when the field is absent.
     */
    @JsonProperty("node_allocation_decisions")
    private NodeAllocationDecisions[] nodeAllocationDecisions;

    public String getIndex() {

        return index;
    }

    public void setIndex(String index) {

        this.index = index;
    }

    public Integer getShard() {

        return shard;
    }

    public void setShard(Integer shard) {

        this.shard = shard;
    }

    public boolean isPrimary() {

        return primary;
    }

    public void setPrimary(boolean primary) {

        this.primary = primary;
    }

    public String getCurrentState() {

        return currentState;
    }

    public void setCurrentState(String currentState) {

        this.currentState = currentState;
    }

    public UnassignedInfo getUnassignedInfo() {

        return unassignedInfo;
    }

    public void setUnassignedInfo(UnassignedInfo unassignedInfo) {

        this.unassignedInfo = unassignedInfo;
    }

    public String getCanAllocate() {

        return canAllocate;
    }

    public void setCanAllocate(String canAllocate) {

        this.canAllocate = canAllocate;
    }

    public String getAllocateExplanation() {

        return allocateExplanation;
    }

    public void setAllocateExplanation(String allocateExplanation) {

        this.allocateExplanation = allocateExplanation;
    }

    public NodeAllocationDecisions[] getNodeAllocationDecisions() {

        return nodeAllocationDecisions;
    }

    public void setNodeAllocationDecisions(NodeAllocationDecisions[] nodeAllocationDecisions) {

        this.nodeAllocationDecisions = nodeAllocationDecisions;
    }
}
