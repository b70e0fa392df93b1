package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.PolicyAction;

/**
 * Algorithm-suite handling of the WS-Security (Rampart) policies.
 */
public interface IPolicyRampart {

    /**
 * Adds the algorithm suite of the API's service description to the WS-Security policy action
 * and returns whether one was added.
 */
boolean applyAlgorithmSuite(String serviceDescription, PolicyAction policyAction);

    void cleanupAlgorithmSuite(String policyActionId);

    void setApiAlgorithmSuite(String algorithmSuite);
}
