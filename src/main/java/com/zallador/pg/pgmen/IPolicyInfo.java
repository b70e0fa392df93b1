package com.zallador.pg.pgmen;

import java.io.Serializable;

/**
 * A policy the policy engine evaluates on the events of one API (or collection key): what it
 * is, where it applies and how its metrics are gathered.
 */
public interface IPolicyInfo extends Serializable {

    PolicyType getPolicyType();

    String getName();

    void setName(String name);

    String getServiceName();

    String getApiId();

    void setApiId(String apiId);

    String getApiName();

    void setApiName(String apiName);

    PolicyScope getScope();

    void setScope(PolicyScope scope);

    boolean isEvaluationAsynchronous();

    void setEvaluationAsynchronous(boolean flag);

    boolean isReportingAsynchronous();

    void setReportingAsynchronous(boolean flag);

    /**
     * Whether the policy accumulates metrics over an interval before it is evaluated.
     */
    boolean isAggregatePolicy();

    /**
     * Whether each consumer of the policy gets its own counter; null when not set.
     */
    Boolean getUseSeparateCounter();

    /**
     * Whether each event is evaluated as it comes rather than at the end of the interval.
     */
    boolean evaluatePolicyImmediately();

    /**
     * Unit of the policy's interval, as an interval unit value such as "minute".
     */
    String getIntervalUnit();

    /**
     * Length of the policy's interval, in interval units.
     */
    int getActualInterval();
}
