package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.pg.service.Service;

public interface IPolicyActionScopeHandler {
    //handle the policy action based on current Service being deployed
    void handlePolicyAction(Service service, PolicyAction policyAction, String resourceKey, boolean isRestAPI, PolicyScope policyScope);
}
