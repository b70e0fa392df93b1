/*
 * Aggregated performance figures for one API and operation over a time window, written as type
 * performanceMetrics into the gateway_{0}_analytics index pattern. Unlike the other analytics
 * events, most fields are primitives: availability and average response time are doubles, while
 * minimum and maximum response time, invocation counts and window bounds are longs.
 */
package com.zallador.apigateway.api.model.event;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.Event;
import com.zallador.apigateway.api.model.annotation.Document;

/**
 * NON_NULL only drops the four String fields when null; the primitive metrics can never be null,
 * so an unset one is still written, as 0 or 0.0, and reads the same as a real zero.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}_analytics", typeName = "performanceMetrics")
public class PerformanceMetrics extends Event {
    private String apiName;
    private String apiVersion;
    private String apiId;
    private String operationName;
    private double availability;
    /**
     * A double so a mean can keep its fraction: for example, 10 and 15 ms give 12.5, while the
     * minimum and maximum stay whole longs.
     */
    private double averageResponseTime;
    private long minResponseTime;
    private long maxResponseTime;
    private long successInvocationCount;
    private long faultInvocationCount;
    /**
     * Set on its own like the success and fault counts; nothing here derives it from them or
     * checks that the three agree.
     */
    private long totalInvocationCount;
    private long fromTime;
    /**
     * Paired with fromTime as the window's end; the class does not check that toTime is not before
     * fromTime.
     */
    private long toTime;

    private static final long serialVersionUID = 1L;

    /**
     * Aggregated figures of one API over one publishing interval; times are in milliseconds.
     */

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public double getAvailability() {
        return availability;
    }

    public void setAvailability(double availability) {
        this.availability = availability;
    }

    public double getAverageResponseTime() {
        return averageResponseTime;
    }

    public void setAverageResponseTime(double averageResponseTime) {
        this.averageResponseTime = averageResponseTime;
    }

    public long getMinResponseTime() {
        return minResponseTime;
    }

    public void setMinResponseTime(long minResponseTime) {
        this.minResponseTime = minResponseTime;
    }

    public long getMaxResponseTime() {
        return maxResponseTime;
    }

    public void setMaxResponseTime(long maxResponseTime) {
        this.maxResponseTime = maxResponseTime;
    }

    public long getSuccessInvocationCount() {
        return successInvocationCount;
    }

    public void setSuccessInvocationCount(long successInvocationCount) {
        this.successInvocationCount = successInvocationCount;
    }

    public long getFaultInvocationCount() {
        return faultInvocationCount;
    }

    public void setFaultInvocationCount(long faultInvocationCount) {
        this.faultInvocationCount = faultInvocationCount;
    }

    public long getTotalInvocationCount() {
        return totalInvocationCount;
    }

    public void setTotalInvocationCount(long totalInvocationCount) {
        this.totalInvocationCount = totalInvocationCount;
    }

    public long getFromTime() {
        return fromTime;
    }

    public void setFromTime(long fromTime) {
        this.fromTime = fromTime;
    }

    public long getToTime() {
        return toTime;
    }

    public void setToTime(long toTime) {
        this.toTime = toTime;
    }
}
