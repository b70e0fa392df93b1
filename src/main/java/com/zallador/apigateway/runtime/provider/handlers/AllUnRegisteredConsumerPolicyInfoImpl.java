/*
 * Registers a scheduled policy under ConsumerType.ALL_UN_REGISTERED_CONSUMER with one shared
 * registration that covers the default application and the API's unregistered applications. addApp
 * and removeApp update the base state and then the existing policy's consumer list.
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
 * This class covers the all unregistered consumer scenario.
 */
public class AllUnRegisteredConsumerPolicyInfoImpl extends PolicyInfoRegister {

    public AllUnRegisteredConsumerPolicyInfoImpl() {
	super(ConsumerType.ALL_UN_REGISTERED_CONSUMER);
    }


    @Override
    public void registerPolicy(ScheduledPolicyInfo inSchedInfo, String inSvcName, String inSvcKey,
	    PolicyScope scope, String scopeKey, PolicyAction policyAction) {

	String policyActionId = policyAction.getId();
	logger.traceString(() -> ("Creating policy info for all un registered consumer for API - "
		+ inSvcKey + " for policy action - " + policyActionId ));
	List<String> appIds = new ArrayList<String>();
	// Adding default application to counter
	appIds.add("sys:defaultApplication");

	// Unlike the registered variant, the list is never empty. A non-SLA policy registers with the
	// default application alone, and unregistered apps a and b give the list
	// sys:defaultApplication, a, b.
	if (inSchedInfo.getPolicyInfo() instanceof SlaPolicyInfo) {
	    SlaPolicyInfo slaPolicyInfo = (SlaPolicyInfo) inSchedInfo.getPolicyInfo();
	    logger.traceString(() -> ("Policy info is a sla policy info"));

	    logger.traceString(() -> ("Fetching the un registered consumers for API -" + inSvcKey
		    + " and setting in policy info"));
	    logger.traceString(() -> ("Consumer in sla policy info before setting - " + slaPolicyInfo
		    .getConsumers()));
	    List<String> unRegisteredApplication =
		    PolicyInfoRegisterUtil.getUnRegisteredApplication(inSvcKey);

	    if (CollectionUtils.neitherNullNorEmpty(unRegisteredApplication)) {
		appIds.addAll(unRegisteredApplication);
	    }

	}
	logger.traceString(() -> ("Registering all un registered consumer for API - " + inSvcKey
		+ " with common counter for policy action - " + policyActionId));
	registerPolicyInfo(inSchedInfo, inSvcName, inSvcKey, scope, scopeKey, policyAction, appIds);
    }

    @Override
    public void removeApp(String apiId, String appId) {
	// The order matches the registered handler: base state first, then the consumer list is
	// updated with false for removal and true for addition.
	super.removeApp(apiId, appId);
	updateConsumerListToExistingPolicy(apiId, appId, false);
    }

    @Override
    public void addApp(String apiId, String appId) {
	super.addApp(apiId, appId);
	updateConsumerListToExistingPolicy(apiId, appId, true);
    }
}
