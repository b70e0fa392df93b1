/*
 * Declares enterprise-gateway operations in three groups: filter changes driven by a single
 * PolicyAction, rule changes and reordering driven by a whole Policy, and bulk updates of mobile
 * applications and device types plus a full reset. Every method declares a checked Exception, so
 * callers must handle a failure of each step.
 */
package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import java.util.Collection;

/**
 * Keeps the enterprise-gateway rules and filters in line with the gateway policies.
 */
public interface IEGPolicyManager {

    void createEGPolicyAction(PolicyAction policyAction) throws Exception;

    void updateEGPolicyAction(PolicyAction policyAction) throws Exception;

    void deleteEGFilter(PolicyAction policyAction) throws Exception;

    void createEGRule(Policy policy) throws Exception;

    void updateEGRule(Policy policy) throws Exception;

    void deleteEGRule(Policy policy) throws Exception;

    void moveUpEGRule(Policy policy) throws Exception;

    void moveDownEGRule(Policy policy) throws Exception;

    void resetAll() throws Exception;

    void updateMobileApplications(Collection<String> mobileApplications) throws Exception;

    void updateDeviceTypes(Collection<String> deviceTypes) throws Exception;
}
