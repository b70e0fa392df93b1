/*
 * Registers a policy action with one counter per application, taking every application the
 * application manager returns plus a default application, and relays application add and remove
 * events for an API. The constructor fixes the consumer type to EACH_CONSUMER for the parent
 * PolicyInfoRegister, and PolicyInfoRegisterUtil.getPolicyInfoRegister builds this class for that
 * type.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.pg.pgmen.policy.ConsumerType;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;

import java.util.List;

public class EachConsumerPolicyInfoImpl extends PolicyInfoRegister {

    public EachConsumerPolicyInfoImpl() {
        super(ConsumerType.EACH_CONSUMER);
    }

    @Override
    public void registerPolicy(ScheduledPolicyInfo inSchedInfo, String inSvcName, String inSvcKey,
                               PolicyScope scope, String scopeKey, PolicyAction policyAction) {
        String policyActionId = policyAction.getId();
        logger.traceString(() -> "Creating policy info for each consumer for api ID - " + inSvcKey
                + " for policy action - " + policyActionId);
        /**
         * 1. Get list of all the applications
         * 2. Add default application to the list
         * 3. Create separate counter for each application for API and Policy Action
         */
        final List<Application> applications = PolicyInfoRegisterUtil.getApplicationManager().getApplications(true);
        // The default application, with id sys:defaultApplication, is appended to the fetched
        // list, so its size grows by one: three fetched applications yield four entries, and the
        // count logged next is four.
        applications.add(PolicyInfoRegisterUtil.getDefaultApplication());
        logger.traceString(() -> "Total number of applications - " + applications.size());
        logger.traceString(() -> "Creating separate counter for each application for API ID - " + inSvcKey
                + " for policy action - " + policyActionId);
        registerPolicyPerConsumer(inSchedInfo, inSvcName, inSvcKey, scope, scopeKey, policyAction, applications);
    }

    @Override
    public void removeApp(String apiId, String appId) {
        // The parent handler runs before the per-API unregistration, and addApp below keeps the
        // same parent-first order.
        super.removeApp(apiId, appId);
        unRegisterAppForAPI(apiId, appId);
    }

    @Override
    public void addApp(String apiId, String appId) {
        super.addApp(apiId, appId);
        registerAppForAPI(apiId, appId);
    }

}
