/*
 * Counts the requests of one interval under the object's lock, splitting them into successes and
 * faults and tracking the total, smallest and largest response times. Counts restored from an
 * earlier run are held apart and added on top in getSuccessCount, getFaultCount and countRequest,
 * but not in getRequestCount or the average. The time interval starts when the object is
 * constructed.
 */
package com.zallador.pg.pgmen.collectors;

import com.zallador.apigateway.packages.RestoredCounts;
import com.zallador.pg.pgmen.util.DateRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The metrics of one policy over one interval: request, success and fault counts and response
 * times. Counts restored from an earlier run are kept apart.
 */
public class Accumulator implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DateRange timeInterval = new DateRange();
    private long requestCount;
    private long successCount;
    private long faultCount;
    private long totalResponseTime;
    /**
     * A value of -1 means no request has been counted yet; the getters then report 0.
     */
    private long minResponseTime = -1;
    private long maxResponseTime = -1;
    private RestoredCounts restoredCounts;
    private List<String> applicationNames = new ArrayList<>();

    public Accumulator() {
        timeInterval.start();
    }

    /**
     * Counts one request that took the given time.
     */
    public synchronized void addRequest(boolean success, long responseTimeMillis) {
        requestCount++;
        if (success) {
            successCount++;
        } else {
            faultCount++;
        }
        totalResponseTime += responseTimeMillis;
        // The first request always sets the minimum.
        if (minResponseTime < 0 || responseTimeMillis < minResponseTime) {
            minResponseTime = responseTimeMillis;
        }
        // The maximum starts at -1, so any response time of zero or more replaces it.
        if (responseTimeMillis > maxResponseTime) {
            maxResponseTime = responseTimeMillis;
        }
    }

    /**
     * Counts one request as it comes, before its outcome is known.
     *
     * @return the requests of the interval so far, with the restored ones
     */
    public synchronized long countRequest() {
        requestCount++;
        // For example, with 3 requests before the call and restored counts of 2 successes and 1
        // failure, the count becomes 4 and 7 is returned.
        return requestCount + (restoredCounts == null ? 0 : restoredCounts.getSuccessCount() + restoredCounts.getFailureCount());
    }

    public DateRange getTimeInterval() {
        return timeInterval;
    }

    public synchronized long getRequestCount() {
        return requestCount;
    }

    public synchronized long getSuccessCount() {
        return successCount + (restoredCounts == null ? 0 : restoredCounts.getSuccessCount());
    }

    public synchronized long getFaultCount() {
        return faultCount + (restoredCounts == null ? 0 : restoredCounts.getFailureCount());
    }

    public synchronized long getAverageResponseTime() {
        // Integer division truncates, so a total of 10 over 3 requests gives 3; restored counts
        // are not included.
        return requestCount == 0 ? 0 : totalResponseTime / requestCount;
    }

    public synchronized long getMinResponseTime() {
        return Math.max(0, minResponseTime);
    }

    public synchronized long getMaxResponseTime() {
        return Math.max(0, maxResponseTime);
    }

    public RestoredCounts getRestoredCounts() {
        return restoredCounts;
    }

    public void setRestoredCounts(RestoredCounts restoredCounts) {
        this.restoredCounts = restoredCounts;
    }

    public List<String> getApplicationNames() {
        return applicationNames;
    }

    public void setApplicationNames(List<String> applicationNames) {
        // A copy, so later changes to the caller's list do not reach this one; null becomes an
        // empty list. The getter returns the stored list itself.
        this.applicationNames = applicationNames == null ? new ArrayList<>() : new ArrayList<>(applicationNames);
    }
}
