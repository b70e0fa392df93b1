package com.zallador.pg.policy.scope;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.APIResourceIndex;
import com.zallador.apigateway.api.model.policy.GlobalPolicyAPIMethodIndex;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import com.zallador.apigateway.api.model.policy.scope.ScopeResult;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.BaseGlobalPolicyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the APIs a global policy scope applies to.
 */
public abstract class BaseScopeEvaluator {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(BaseScopeEvaluator.class,
            ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    /**
     * Finds the APIs matching the scope and stores them in the scope's result.
     */
    public abstract void getAPIsMatchingScope(Scope scope);

    /**
     * A scope with more than one condition must say how the conditions combine.
     */
    protected void validateScopeConditions(Scope scope) {
        if (scope != null && scope.getScopeConditions() != null && scope.getScopeConditions().size() > 1
                && scope.getLogicalConnector() == null) {
            String msg = LOG_RES.getLocalizedMessage("0002.0076");
            LOG_RES.logger().errorString(msg);
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Records the APIs in the scope's result: their ids, and each API as applicable on all its
     * resources.
     */
    protected void processFilters(Scope scope, List<GatewayAPI> apis) {
        ScopeResult result = scope.getResult();
        if (result == null) {
            result = new ScopeResult();
            scope.setResult(result);
        }
        List<String> apiIds = result.getApiIdList() == null ? new ArrayList<>() : new ArrayList<>(result.getApiIdList());
        GlobalPolicyAPIMethodIndex index = result.getApiMethodIndexMap();
        if (index == null) {
            index = new GlobalPolicyAPIMethodIndex();
            result.setApiMethodIndexMap(index);
        }
        for (GatewayAPI api : apis) {
            if (api == null || api.getId() == null) {
                continue;
            }
            if (!apiIds.contains(api.getId())) {
                apiIds.add(api.getId());
            }
            APIResourceIndex apiIndex = new APIResourceIndex();
            apiIndex.setApiId(api.getId());
            index.getApplicableApis().putIfAbsent(api.getId(), apiIndex);
        }
        result.setApiIdList(apiIds);
    }

    /**
     * Whether the API is of one of the scope's API types and passes its filters. The scope gets a
     * fresh result that holds only this API's entry.
     */
    public boolean isAPISatisfyScope(Scope scope, GatewayAPI api) {
        if (scope == null || api == null || scope.getApplicableAPITypes() == null
                || !scope.getApplicableAPITypes().contains(ServiceType.fromString(api.getType()))) {
            return false;
        }
        validateScopeConditions(scope);
        scope.setResult(new ScopeResult());
        processFilters(scope, Collections.singletonList(api));
        List<String> apiIds = scope.getResult().getApiIdList();
        return apiIds != null && apiIds.contains(api.getId());
    }

    /**
     * Stores the APIs, resources and methods of the policy's evaluated scope in the global policy
     * cache, under the policy id.
     */
    public void addToCache(Policy policy) {
        if (policy == null || policy.getScope() == null || policy.getScope().getResult() == null
                || policy.getScope().getResult().getApiMethodIndexMap() == null) {
            return;
        }
        BaseGlobalPolicyUtils.getGlobalPolicyCache().put(policy.getId(), policy.getScope().getResult().getApiMethodIndexMap());
    }
}
