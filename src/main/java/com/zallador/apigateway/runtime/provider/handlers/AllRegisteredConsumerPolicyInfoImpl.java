/*
 * Registers a scheduled policy under ConsumerType.ALL_REGISTERED_CONSUMER with one shared
 * registration that covers the API's registered applications. registerPolicy gathers those
 * application IDs for SLA policies and hands them to the base class. addApp and removeApp keep an
 * existing policy's consumer list in step as applications gain or lose registration.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.pg.pgmen.policy.ConsumerType;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class covers all the registered consumers.
 */
public class AllRegisteredConsumerPolicyInfoImpl extends PolicyInfoRegister {

    public AllRegisteredConsumerPolicyInfoImpl() {
        super(ConsumerType.ALL_REGISTERED_CONSUMER);
    }

    /**
     * Generates policy for all registered consumer.
     */
    @Override
    public void registerPolicy(ScheduledPolicyInfo inSchedInfo, String inSvcName, String inSvcKey,
	    PolicyScope scope, String scopeKey, PolicyAction policyAction) {

	String policyActionId = policyAction.getId();
	
	logger.traceString(() -> ("Creating policy info for all registered consumer for API - "
		+ inSvcKey + " for policy action - " + policyActionId));
	List<String> appIds = new ArrayList<String>();
	// Only an SLA policy info gets the registered applications; any other type registers with an
	// empty list. The cast value is used only for tracing.
	if (inSchedInfo.getPolicyInfo() instanceof SlaPolicyInfo) {
	    SlaPolicyInfo slaPolicyInfo = (SlaPolicyInfo) inSchedInfo.getPolicyInfo();
	    logger.traceString(() -> ("Policy info is a sla policy info"));
	    logger.traceString(() -> ("Fetching the registered consumers for API -" + inSvcKey
		    + " and setting in policy info"));
	    logger.traceString(() -> ("Consumer in sla policy info before setting - " + slaPolicyInfo
		    .getConsumers()));
	    List<String> registeredApplication = PolicyInfoRegisterUtil.getRegisteredApplication(inSvcKey);
	    // A null or empty lookup leaves appIds empty instead of failing.
	    if (CollectionUtils.neitherNullNorEmpty(registeredApplication)) {
		appIds.addAll(registeredApplication);
	    }
	}

	logger.traceString(() -> ("Registering all registered consumer for API - " + inSvcKey
		+ " with common counter for policy action - " + policyActionId));
	// Every ID goes into a single registration, which the trace calls a common counter shared by
	// the listed applications.
	registerPolicyInfo(inSchedInfo, inSvcName, inSvcKey, scope, scopeKey, policyAction, appIds
		);
    }

    @Override
    public void removeApp(String apiId, String appId) {
	// The base bookkeeping runs first, then the existing policy's consumer list drops the app
	// (false); addApp follows the same order and adds it (true).
	super.removeApp(apiId, appId);
	logger.traceString(() -> ("Removing the appId - " + appId + " for apiId - " + apiId
		+ " for consumer type - " + getType()));
	updateConsumerListToExistingPolicy(apiId, appId, false);
    }

    @Override
    public void addApp(String apiId, String appId) {
	super.addApp(apiId, appId);
	logger.traceString(() -> ("Adding the appId - " + appId + " for apiId - " + apiId
		+ " for consumer type - " + getType()));
	updateConsumerListToExistingPolicy(apiId, appId, true);
    }
}
