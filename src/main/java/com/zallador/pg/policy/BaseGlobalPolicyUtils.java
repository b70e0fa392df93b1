package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.APIResourceIndex;
import com.zallador.apigateway.api.model.policy.GlobalPolicyAPIMethodIndex;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.cache.APIGatewayCaches;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.cache.CacheType;
import com.zallador.pg.cache.ICache;
import com.zallador.pg.config.ConfigProvider;

import java.util.List;

/**
 * Global policy helpers shared by design time and runtime. The APIs, resources and methods a
 * global policy applies to are kept in the global policy cache, by policy id.
 */
public class BaseGlobalPolicyUtils {

    protected BaseGlobalPolicyUtils() {
    }

    public static ICache<String, GlobalPolicyAPIMethodIndex> getGlobalPolicyCache() {
        return CacheManager.getCache(CacheType.GLOBAL_POLICY_API_MAP, APIGatewayCaches.GlobalPolicyAPIMethodCache.class);
    }

    /**
     * Whether the global policy applies to the method of the API's resource. An API listed
     * without resources takes the policy on all of them; without resource or method the API
     * itself decides.
     */
    public static boolean isGlobalPolicyApplicable(String policyId, String apiId, String resource, String method) {
        if (policyId == null || apiId == null) {
            return false;
        }
        GlobalPolicyAPIMethodIndex index = getGlobalPolicyCache().get(policyId);
        if (index == null) {
            return false;
        }
        APIResourceIndex apiIndex = index.getApplicableApis().get(apiId);
        if (apiIndex == null) {
            return false;
        }
        if (apiIndex.getApplicableResources().isEmpty()) {
            return true;
        }
        return index.isMethodApplicable(apiId, resource, method);
    }

    /**
     * Checks that every transport the policy's entry protocol action names is served for every
     * API type the policy applies to; the transport validator throws for one that is not.
     */
    public static void containsValidTransport(Policy policy) throws Exception {
        if (policy == null || policy.getScope() == null || policy.getScope().getApplicableAPITypes() == null) {
            return;
        }
        PolicyAction entryProtocol = BasePolicyUtils.getPolicyActionFromPolicy(policy,
                BasePolicyUtils.getentryProtocolTemplateKeys(), "transport");
        if (entryProtocol == null || entryProtocol.getParameters() == null) {
            return;
        }
        ITransportValidator validator = (ITransportValidator) ConfigProvider.getInstance().getBeanProvider()
                .getBean("transportValidator");
        for (PolicyActionParameter parameter : entryProtocol.getParameters()) {
            List<String> transports = parameter.getValues();
            if (transports == null) {
                continue;
            }
            for (String transport : transports) {
                for (ServiceType type : policy.getScope().getApplicableAPITypes()) {
                    validator.containsValidTransport(type, transport);
                }
            }
        }
    }
}
