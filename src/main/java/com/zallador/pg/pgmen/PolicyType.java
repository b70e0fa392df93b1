package com.zallador.pg.pgmen;

/**
 * Kinds of policies the policy engine evaluates. Aggregate policies accumulate metrics over an
 * interval before they are evaluated.
 */
public enum PolicyType {
    SlaAlert(true), MonitorAlert(true), PerformanceData(true), LicenseData(true);

    private final boolean aggregatePolicy;

    PolicyType(boolean aggregatePolicy) {
        this.aggregatePolicy = aggregatePolicy;
    }

    public boolean isAggregatePolicy() {
        return aggregatePolicy;
    }
}
