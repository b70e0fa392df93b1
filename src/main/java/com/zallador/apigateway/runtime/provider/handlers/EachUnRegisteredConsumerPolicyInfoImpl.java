/*
 * Registers a policy action with one counter for each application the application manager reports
 * as not registered for the API, plus a default application, and relays application add and remove
 * events. Its consumer type, EACH_UN_REGISTERED_CONSUMER, is set in the constructor, and
 * RegisteredApplicationListener adds an application here when its registration is deleted and
 * removes it when one is created.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.pg.pgmen.policy.ConsumerType;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;

import java.util.List;

public class EachUnRegisteredConsumerPolicyInfoImpl extends PolicyInfoRegister {

    public EachUnRegisteredConsumerPolicyInfoImpl() {
        super(ConsumerType.EACH_UN_REGISTERED_CONSUMER);
    }

    @Override
    public void registerPolicy(ScheduledPolicyInfo inSchedInfo, String inSvcName, String inSvcKey,
                               PolicyScope scope, String scopeKey, PolicyAction policyAction) {
        logger.traceString(() -> "Creating policy info for each un registered consumer for api ID - " + inSvcKey
                + " for policy action - " + policyAction.getId());
        /**
         * 1. Get list of all the un-registered applications for the API
         * 2. Add default application
         * 3. Create separate counter for each un registered application for API and Policy Action
         */
        final List<Application> applications = PolicyInfoRegisterUtil.getApplicationManager()
                .getUnRegisteredApplications(inSvcKey);
        // Unlike the registered-consumer variant, an empty list is not special-cased: the default
        // application is always appended, so the list passed on holds at least one entry, and two
        // unregistered applications give three.
        applications.add(PolicyInfoRegisterUtil.getDefaultApplication());
        logger.traceString(() -> "Total number of un registered applications - " + applications.size());
        logger.traceString(() -> "Creating separate counter for each un registered application for API ID - " + inSvcKey
                + " for policy action - " + policyAction.getId());
        registerPolicyPerConsumer(inSchedInfo, inSvcName, inSvcKey, scope, scopeKey, policyAction, applications);
    }

    @Override
    public void removeApp(String apiId, String appId) {
        // Parent handler first, then the per-API helper, matching addApp below.
        super.removeApp(apiId, appId);
        unRegisterAppForAPI(apiId, appId);
    }

    @Override
    public void addApp(String apiId, String appId) {
        super.addApp(apiId, appId);
        registerAppForAPI(apiId, appId);
    }

}
