/*
 * Holds a map from name to IPolicyDelegatorFactory. The setter keeps the caller's map object as
 * given, and the getter hands back that same object.
 */
package com.zallador.apigateway.runtime.provider.policy.factory;

import com.zallador.pg.policy.IPolicyDelegatorFactory;

import java.util.Map;

/**
 * Storage entry for policy delegator factories, keyed by name.
 */
public class PolicyDelegatorProvider {

    public static final String BEAN_NAME = "policyDelegatorProvider";

    private Map<String, IPolicyDelegatorFactory> delegators;

    public Map<String, IPolicyDelegatorFactory> getDelegators() {
        return delegators;
    }

    public void setDelegators(Map<String, IPolicyDelegatorFactory> policyTypeFactories) {
        this.delegators = policyTypeFactories;
    }
}
