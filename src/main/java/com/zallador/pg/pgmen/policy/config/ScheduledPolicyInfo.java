package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.Schedule;

import java.io.Serializable;

/**
 * A policy with the schedule it is evaluated on. Aggregated-event policies also need their
 * schedule registered as a policy action.
 */
public class ScheduledPolicyInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private IPolicyInfo policyInfo;

    private Schedule schedule;

    public ScheduledPolicyInfo() {
    }

    public ScheduledPolicyInfo(IPolicyInfo policyInfo, Schedule schedule) {
        this.policyInfo = policyInfo;
        this.schedule = schedule;
    }

    public IPolicyInfo getPolicyInfo() {
        return policyInfo;
    }

    public void setPolicyInfo(IPolicyInfo policyInfo) {
        this.policyInfo = policyInfo;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    /**
     * Whether the policy accumulates events over its schedule's interval.
     */
    public boolean isAggregatedEvent() {
        return policyInfo != null && schedule != null && policyInfo.isAggregatePolicy();
    }
}
