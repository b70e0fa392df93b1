package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.pg.pgmen.policy.ConsumerType;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;

import java.util.List;

/**
 * Registers one counter per application registered to the API. Unlike the each and
 * each-unregistered types, the default application is never added here.
 */
public class EachRegisteredConsumerPolicyInfoImpl extends PolicyInfoRegister {


    public EachRegisteredConsumerPolicyInfoImpl() {
        super(ConsumerType.EACH_REGISTERED_CONSUMER);
    }

    @Override
    public void registerPolicy(ScheduledPolicyInfo inSchedInfo, String inSvcName, String inSvcKey,
                               PolicyScope scope, String scopeKey, PolicyAction policyAction) {
        logger.traceString(() -> "Creating policy info for each registered consumer for api ID - " + inSvcKey
                + " for policy action - " + policyAction.getId());
        /**
         * 1. Get list of all the registered applications for the API
         * 2. Check if the list of registered applications is empty,
         * if yes then just create a policy action with empty list of consumers.
         * 3. If not empty -> create separate policy counter for each registered
         * application for the API and Policy Action
         */
        final List<Application> applications = PolicyInfoRegisterUtil
                .getApplicationManager().getRegisteredApplications(inSvcKey);
        // With no registered applications, a single policy info with no consumers is registered.
        // Without this branch the action would get no registration at all for the API.
        if (applications == null || applications.isEmpty()) {
            logger.traceString(() -> "Registered Applications not available hence create "
                    + "a policy action with empty consumer");
            registerPolicyInfo(inSchedInfo, inSvcName, inSvcKey, scope, scopeKey, policyAction);
        } else {
            logger.traceString(() -> "Total number of registered applications - " + applications.size());
            logger.traceString(() -> "Creating separate counter for each registered application for API ID - " + inSvcKey
                    + " for policy action - " + policyAction.getId());
            // Each registered application gets its own counter, named per API, action and
            // application.
            registerPolicyPerConsumer(inSchedInfo, inSvcName, inSvcKey, scope, scopeKey, policyAction, applications);
        }
    }

    @Override
    public void removeApp(String apiId, String appId) {
        // The base class is updated before the app's own counter for this API is unregistered.
        super.removeApp(apiId, appId);
        unRegisterAppForAPI(apiId, appId);
    }

    @Override
    public void addApp(String apiId, String appId) {
        // The base class is updated before a counter is registered for the app on this API.
        super.addApp(apiId, appId);
        registerAppForAPI(apiId, appId);
    }

}
