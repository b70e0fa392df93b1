package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.events.EventType;

/**
 * A raw event policy bound to one API and one policy scope (API, resource, method or
 * operation). It keeps the wrapped policy, which still holds the rules, alerts and consumers.
 */
public class ScopedEventPolicyInfo extends EventPolicyInfo {
    private static final long serialVersionUID = 1L;

    private final EventPolicyInfo wrappedPolicyInfo;

    private final String existingPolicyName;

    private com.zallador.apigateway.api.model.policy.PolicyScope scopeLevel;

    private String scopeKey;

    private String parentPolicyKey;

    public ScopedEventPolicyInfo(String name, String serviceName, PolicyType policyType, EventPolicyInfo wrappedPolicyInfo,
            String existingPolicyName) {
        super(name, serviceName, policyType);
        this.wrappedPolicyInfo = wrappedPolicyInfo;
        this.existingPolicyName = existingPolicyName;
        if (existingPolicyName != null) {
            setName(existingPolicyName);
        }
        if (wrappedPolicyInfo != null) {
            setScope(wrappedPolicyInfo.getScope());
            setEvaluationAsynchronous(wrappedPolicyInfo.isEvaluationAsynchronous());
            setReportingAsynchronous(wrappedPolicyInfo.isReportingAsynchronous());
        }
    }

    public EventPolicyInfo getWrappedPolicyInfo() {
        return wrappedPolicyInfo;
    }

    public String getExistingPolicyName() {
        return existingPolicyName;
    }

    public com.zallador.apigateway.api.model.policy.PolicyScope getScopeLevel() {
        return scopeLevel;
    }

    public void setScopeLevel(com.zallador.apigateway.api.model.policy.PolicyScope scopeLevel) {
        this.scopeLevel = scopeLevel;
    }

    /**
     * Key of the API part the policy is bound to; the API id for the API as a whole.
     */
    public String getScopeKey() {
        return scopeKey;
    }

    public void setScopeKey(String scopeKey) {
        this.scopeKey = scopeKey;
    }

    public String getParentPolicyKey() {
        return parentPolicyKey;
    }

    public void setParentPolicyKey(String parentPolicyKey) {
        this.parentPolicyKey = parentPolicyKey;
    }

    @Override
    public boolean evaluatePolicyImmediately() {
        return wrappedPolicyInfo != null && wrappedPolicyInfo.evaluatePolicyImmediately();
    }

    @Override
    public boolean isEventTypeSupported(EventType type) {
        return wrappedPolicyInfo != null && wrappedPolicyInfo.isEventTypeSupported(type);
    }
}
