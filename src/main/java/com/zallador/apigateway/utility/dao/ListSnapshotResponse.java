/*
 * Holds one snapshot listing entry as a mutable bean: each private field has a plain getter and
 * setter with no validation or derived values, so callers fill it field by field and read it back.
 */
package com.zallador.apigateway.utility.dao;

/**
 * One snapshot of the data store as listed by the backup utility (names follow the data store's snapshot fields).
 */
public class ListSnapshotResponse {

    private String snapshot;
    private String status;
    /**
     * Times and duration are kept as raw strings, so no parsing or time-zone handling happens
     * here.
     */
    private String start_time;
    private String end_time;
    private String duration;
    /**
     * Primitive counts default to 0 when never set, so an unset value cannot be told apart from a
     * real zero.
     */
    private int indices;
    private int successful_shards;
    private int failed_shards;
    /**
     * Nothing checks that successful plus failed shards equals the total.
     */
    private int total_shards;

    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Accessor names keep the underscores, so bean-style property names come out as start_time and
     * end_time.
     */
    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getIndices() {
        return indices;
    }

    public void setIndices(int indices) {
        this.indices = indices;
    }

    public int getSuccessful_shards() {
        return successful_shards;
    }

    public void setSuccessful_shards(int successful_shards) {
        this.successful_shards = successful_shards;
    }

    public int getFailed_shards() {
        return failed_shards;
    }

    public void setFailed_shards(int failed_shards) {
        this.failed_shards = failed_shards;
    }

    public int getTotal_shards() {
        return total_shards;
    }

    public void setTotal_shards(int total_shards) {
        this.total_shards = total_shards;
    }
}
