/*
 * Holds one cached response payload with its content type, the virtual service it belongs to, the
 * creation time and a time to live. isExpired compares the time passed since creation with that
 * time to live, so the timestamp and the time to live together decide freshness.
 */
package com.zallador.pg.cache;

import java.io.Serializable;

/**
 * One cached service result: the response payload of an API call, with the API (virtual service)
 * it belongs to.
 */
public class ServiceResultPayloadUnit implements Serializable {
    private static final long serialVersionUID = 1L;

    private String virtualServiceName;
    private Object payload;
    /**
     * Set when the object is constructed, by either constructor; on deserialization the stored
     * value is read back instead, because initializers of a Serializable class do not run then.
     */
    private long createdTime = System.currentTimeMillis();
    private String contentType;
    private long timeToLiveMillis;

    public ServiceResultPayloadUnit() {
    }

    public ServiceResultPayloadUnit(String virtualServiceName, Object payload) {
        this.virtualServiceName = virtualServiceName;
        this.payload = payload;
    }

    public String getVirtualServiceName() {
        return virtualServiceName;
    }

    public void setVirtualServiceName(String virtualServiceName) {
        this.virtualServiceName = virtualServiceName;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * How long the result may be served, in milliseconds; not positive for no limit.
     */
    public long getTimeToLiveMillis() {
        return timeToLiveMillis;
    }

    public void setTimeToLiveMillis(long timeToLiveMillis) {
        this.timeToLiveMillis = timeToLiveMillis;
    }

    /**
     * Expired only when the time passed is strictly greater than the time to live: created at 1000
     * with 500, the result is still fresh at 1500 and expired at 1501. A zero or negative time to
     * live never expires.
     */
    public boolean isExpired() {
        return timeToLiveMillis > 0 && System.currentTimeMillis() - createdTime > timeToLiveMillis;
    }
}
