/*
 * Lists the three aggregation kinds, each tied to a lowercase wire name. toString returns that
 * name and fromString maps a name back to its constant.
 */
package com.zallador.apigateway.core.search.aggregation;

public enum AggregationType {

	GROUP("group"),
    TIMESERIES("timeseries"),
    METRICS("metrics");

    private String string;

    AggregationType(String string) {
        this.string = string;
    }

    @Override
    public String toString() {
        return this.string;
    }

    /**
     * Scans every constant and compares names case-insensitively, so "TimeSeries" gives
     * TIMESERIES; null or a name that matches nothing throws IllegalArgumentException.
     */
    public static AggregationType fromString(String string) {
        if (string != null) {
            for (AggregationType assetType : AggregationType.values()) {
                if (string.equalsIgnoreCase(assetType.toString())) {
                    return assetType;
                }
            }
        }
        throw new IllegalArgumentException(String.format("%s is not a valid AggregationType.", string));
    }
}
