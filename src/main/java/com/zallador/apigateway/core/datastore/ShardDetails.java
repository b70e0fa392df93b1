/*
 * A mutable bean for one shard: index name, shard number, state text, primary flag and an
 * allocation explanation, each read and written through its own getter and setter with no checks.
 */
package com.zallador.apigateway.core.datastore;

/**
 * State of one shard during a restore, with the allocation explanation when it is not assigned.
 */
public class ShardDetails {

    private String index;
    private int shard;
    /**
     * Free text; no values are checked or restricted here.
     */
    private String state;
    private boolean primary;
    /**
     * Stays null until setExplain is called; nothing here fills it from the state.
     */
    private AllocationExplainResponse explain;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public int getShard() {
        return shard;
    }

    public void setShard(int shard) {
        this.shard = shard;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean getPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public AllocationExplainResponse getExplain() {
        return explain;
    }

    public void setExplain(AllocationExplainResponse explain) {
        this.explain = explain;
    }
}
