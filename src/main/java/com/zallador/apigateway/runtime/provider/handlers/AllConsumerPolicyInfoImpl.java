/*
 * Registers a scheduled policy for every consumer of an API under ConsumerType.ALL_CONSUMER. It
 * passes the request straight to the base registerPolicyInfo without building any application
 * list.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.pg.pgmen.policy.ConsumerType;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;

/**
 * This class covers the all consumer scenario.
 */
public class AllConsumerPolicyInfoImpl extends PolicyInfoRegister {

    public AllConsumerPolicyInfoImpl() {
        super(ConsumerType.ALL_CONSUMER);
    }

    @Override
    public void registerPolicy(ScheduledPolicyInfo inSchedInfo, String inSvcName, String inSvcKey,
	    PolicyScope scope, String scopeKey, PolicyAction policyAction) {

	String policyActionId = policyAction.getId();
	
	// The supplier form builds the trace text only when the logger evaluates it.
	logger.traceString(() -> ("Creating policy info for any consumer for api ID  " + inSvcKey
		+ " for policy action - " + policyActionId));

	registerPolicyInfo(inSchedInfo, inSvcName, inSvcKey, scope, scopeKey, policyAction);
    }
}
