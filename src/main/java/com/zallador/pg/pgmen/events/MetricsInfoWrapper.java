/*
 * Copies an Accumulator's counts and response times at construction, so later changes to those
 * numbers do not show here. Response times are returned as decimal strings. Liveliness and
 * availability are computed each time they are read. The values line up with the metric keys
 * listed in KeyedReferenceTypes.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.util.DateRange;

import java.io.Serializable;

/**
 * The performance metrics of one API over one interval, as they are published to a service
 * registry. Response times are in milliseconds, availability in percent.
 */
public class MetricsInfoWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DateRange timeInterval;
    private final long totalServiceCalls;
    private final long successServiceCalls;
    private final long failedServiceCalls;
    private final long avgResponseTime;
    private final long minResponseTime;
    private final long maxResponseTime;
    private final boolean includeFaults;

    public MetricsInfoWrapper(Accumulator accumulator, boolean includeFaults) {
        this.timeInterval = accumulator.getTimeInterval();
        this.totalServiceCalls = accumulator.getRequestCount();
        this.successServiceCalls = accumulator.getSuccessCount();
        this.failedServiceCalls = accumulator.getFaultCount();
        this.avgResponseTime = accumulator.getAverageResponseTime();
        this.minResponseTime = accumulator.getMinResponseTime();
        this.maxResponseTime = accumulator.getMaxResponseTime();
        this.includeFaults = includeFaults;
    }

    public DateRange getTimeInterval() {
        return timeInterval;
    }

    public long getTotalServiceCalls() {
        return totalServiceCalls;
    }

    public long getSuccessServiceCalls() {
        return successServiceCalls;
    }

    public long getFailedServiceCalls() {
        return failedServiceCalls;
    }

    /**
     * Returned as text, for example 250 becomes "250"; the min and max getters use the same form.
     */
    public String getAvgResponseTime() {
        return Long.toString(avgResponseTime);
    }

    public String getMinResponseTime() {
        return Long.toString(minResponseTime);
    }

    public String getMaxResponseTime() {
        return Long.toString(maxResponseTime);
    }

    public boolean getIncludeFaults() {
        return includeFaults;
    }

    /**
     * Whether the API answered at all in the interval.
     */
    public boolean getServiceLiveliness() {
        // True when any call succeeded or when no calls arrived. False only when every call
        // failed, for example 5 calls with 0 successes.
        return successServiceCalls > 0 || totalServiceCalls == 0;
    }

    /**
     * Share of successful calls in percent; 100 when there were no calls.
     */
    public double getAvailability() {
        if (totalServiceCalls == 0) {
            return 100.0;
        }
        // For 3 successes out of 4 calls this gives 75.0. Because the 100.0 factor comes first,
        // the division is done in double and not in integer arithmetic.
        return 100.0 * successServiceCalls / totalServiceCalls;
    }
}
