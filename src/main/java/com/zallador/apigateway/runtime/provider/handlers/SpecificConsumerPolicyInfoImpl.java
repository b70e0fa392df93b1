/*
 * Registers a policy action for an explicitly listed set of consumers, either as one shared policy
 * info or, when the policy enables separate counters, as one policy info per listed consumer.
 * PolicyInfoRegisterUtil routes here every policy info that is not a raw-event policy, as well as
 * SLA policies whose consumer list is empty.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.policy.ConsumerType;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Arrays;

public class SpecificConsumerPolicyInfoImpl extends PolicyInfoRegister {


    public SpecificConsumerPolicyInfoImpl() {
        super(ConsumerType.SPECIFIC_CONSUMER);
    }


    /**
     * When separate counters are enabled, create a separate counter for each of the specified consumers
     * in the policy action
     */
    @Override
    public void registerPolicy(ScheduledPolicyInfo inSchedInfo, String inSvcName, String inSvcKey,
                               PolicyScope scope, String scopeKey, PolicyAction policyAction) {
        // A null flag counts as false, so only an explicit true selects separate counters.
        final Boolean useSeparateCounter = inSchedInfo.getPolicyInfo().getUseSeparateCounter();
        if (useSeparateCounter != null && useSeparateCounter) {
            // Separate counters need an SLA policy with a non-empty consumer list; any other
            // policy falls back to the single shared registration in the else branch.
            if (inSchedInfo.getPolicyInfo() instanceof SlaPolicyInfo
                    && CollectionUtils.neitherNullNorEmpty(
                    ((SlaPolicyInfo) inSchedInfo.getPolicyInfo()).getConsumers())) {
                ((SlaPolicyInfo) inSchedInfo.getPolicyInfo()).getConsumers().forEach(appId -> {
                    // Each consumer gets its own name of policy name, API key and application id
                    // joined by underscores: policy limit, API api1 and app appA give
                    // limit_api1_appA, the same pattern that
                    // PolicyInfoRegisterUtil.constructPolicyInfoName builds.
                    final IPolicyInfo iPolicyInfo = getIPolicyInfo(inSchedInfo, inSvcName,
                            inSvcKey, scope, scopeKey, policyAction, inSchedInfo.getPolicyInfo().getName()
                                    + "_" + inSvcKey + "_" + appId);
                    // When the built info wraps an SLA policy, its consumer list is narrowed to
                    // this single application.
                    if (iPolicyInfo instanceof ScopedEventPolicyInfo && ((ScopedEventPolicyInfo)
                            iPolicyInfo).getWrappedPolicyInfo() instanceof SlaPolicyInfo) {
                        ((SlaPolicyInfo) ((ScopedEventPolicyInfo) iPolicyInfo)
                                .getWrappedPolicyInfo()).setConsumers(Arrays.asList(appId));
                    }
                    registerPolicyInfo(inSchedInfo, iPolicyInfo);
                });
                // The action is indexed once, under the base policy name, after all the
                // per-consumer infos are registered.
                addPolicyActionToIndex(inSvcKey, policyAction, inSchedInfo, inSvcName,
                        scopeKey, scope, inSchedInfo.getPolicyInfo().getName());
            } else {
                registerPolicyInfo(inSchedInfo, inSvcName, inSvcKey, scope, scopeKey, policyAction);
            }
        } else {
            registerPolicyInfo(inSchedInfo, inSvcName, inSvcKey, scope, scopeKey, policyAction);

        }
    }

}
