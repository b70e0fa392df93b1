/*
 * Adds interval settings (a unit and a length) to a policy as plain fields that subclasses and
 * callers set after construction.
 */
package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.policy.config.PolicyInfo;

/**
 * A policy evaluated on the events of its service, over an interval.
 */
public abstract class EventPolicyInfo extends PolicyInfo {
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until setIntervalUnit is called, and the getter returns it unchanged.
     */
    protected String _intervalUnit = null;

    /**
     * Zero until set, and read together with the unit, so 5 with unit "minute" means a five-minute
     * interval.
     */
    protected int _actualInterval = 0;

    public EventPolicyInfo(String name, String serviceName, PolicyType policyType) {
        super(name, serviceName, policyType);
    }

    @Override
    public String getIntervalUnit() {
        return _intervalUnit;
    }

    public void setIntervalUnit(String intervalUnit) {
        _intervalUnit = intervalUnit;
    }

    @Override
    public int getActualInterval() {
        return _actualInterval;
    }

    public void setActualInterval(int actualInterval) {
        _actualInterval = actualInterval;
    }
}
