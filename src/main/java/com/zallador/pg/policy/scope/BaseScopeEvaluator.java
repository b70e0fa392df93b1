package com.zallador.pg.policy.scope;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.APIResourceIndex;
import com.zallador.apigateway.api.model.policy.GlobalPolicyAPIMethodIndex;
import com.zallador.apigateway.api.model.policy.ResourceMethodIndex;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.LogicalOperator;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import com.zallador.apigateway.api.model.policy.scope.ScopeCondition;
import com.zallador.apigateway.api.model.policy.scope.ScopeConditionType;
import com.zallador.apigateway.api.model.policy.scope.ScopeResult;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.core.policy.scope.IAttributeVerifier;
import com.zallador.apigateway.core.policy.scope.attribute.AttributeEvaluatorInstanceFactory;
import com.zallador.apigateway.core.policy.scope.filter.AttributeVerifier;
import com.zallador.apigateway.core.policy.scope.filter.BaseHttpMethodEvaluator;
import com.zallador.pg.init.BeanConfigUtil;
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
     * A scope with more than one condition must say how the conditions combine. Each condition's
     * attributes must be allowed for its filter type, and each attribute's operation for the
     * attribute (HTTP methods take none).
     */
    protected void validateScopeConditions(Scope scope) {
        if (scope != null && scope.getScopeConditions() != null && scope.getScopeConditions().size() > 1
                && scope.getLogicalConnector() == null) {
            String msg = LOG_RES.getLocalizedMessage("0002.0076");
            LOG_RES.logger().errorString(msg);
            throw new IllegalArgumentException(msg);
        }
        if (scope == null || scope.getScopeConditions() == null) {
            return;
        }
        IAttributeVerifier verifier = (IAttributeVerifier) BeanConfigUtil.getInstance().getBean(AttributeVerifier.BEAN_NAME);
        for (ScopeCondition condition : scope.getScopeConditions()) {
            verifier.verifyAttribute(condition);
            for (Attribute attribute : condition.getAttributes()) {
                if (!verifier.verifyAttributeOperator(attribute)) {
                    String msg = LOG_RES.getLocalizedMessage("0002.0066", attribute.getOperation(), attribute.getAttributeName());
                    LOG_RES.logger().errorString(msg);
                    throw new IllegalArgumentException(msg);
                }
            }
        }
    }

    /**
     * Records the APIs that satisfy the scope's conditions in the scope's result: their ids, and
     * for each the resources and methods the policy applies to (an API without resources takes it
     * on all of them). API and tag conditions select whole APIs, an HTTP method condition the
     * resources with one of its methods. The conditions, and the attributes of an API or tag
     * condition, combine with the scope's logical connector (AND when none is set); a scope
     * without conditions selects every API.
     */
    protected void processFilters(Scope scope, List<GatewayAPI> apis) {
        ScopeResult result = scope.getResult();
        if (result == null) {
            result = new ScopeResult();
            scope.setResult(result);
        }
        List<String> apiIds = result.getApiIdList() == null ? new ArrayList<>() : new ArrayList<>(result.getApiIdList());
        GlobalPolicyAPIMethodIndex index = result.getApiMethodIndexMap();
        boolean or = scope.getLogicalConnector() == LogicalOperator.OR;
        for (GatewayAPI api : apis) {
            if (api == null || api.getId() == null) {
                continue;
            }
            APIResourceIndex apiIndex = new APIResourceIndex();
            List<ScopeCondition> conditions = scope.getScopeConditions();
            for (int i = 0; conditions != null && i < conditions.size(); i++) {
                APIResourceIndex matched = evaluateCondition(conditions.get(i), or, api);
                apiIndex = i == 0 ? matched : or ? union(apiIndex, matched) : intersect(apiIndex, matched);
            }
            if (apiIndex == null) {
                continue;
            }
            apiIndex.setApiId(api.getId());
            if (!apiIds.contains(api.getId())) {
                apiIds.add(api.getId());
            }
            index.getApplicableApis().put(api.getId(), apiIndex);
        }
        result.setApiIdList(apiIds);
    }

    /**
     * The resources of the API the condition selects: none (null), all (an index without
     * resources), or the resources and methods an HTTP method condition names.
     */
    private APIResourceIndex evaluateCondition(ScopeCondition condition, boolean or, GatewayAPI api) {
        if (condition.getFilterType() != ScopeConditionType.HTTP_METHOD) {
            boolean matched = or ? condition.getAttributes().stream().anyMatch(attribute -> isAttributeSatisfied(attribute, api))
                    : condition.getAttributes().stream().allMatch(attribute -> isAttributeSatisfied(attribute, api));
            return matched ? new APIResourceIndex() : null;
        }
        ServiceType type = ServiceType.fromString(api.getType());
        ScopeResult methods = new ScopeResult();
        for (Attribute attribute : condition.getAttributes()) {
            BaseHttpMethodEvaluator evaluator = type == null ? null
                    : AttributeEvaluatorInstanceFactory.getHttpMethodEvaluator(type, MethodType.valueOf(attribute.getAttributeName().name()));
            if (evaluator != null) {
                evaluator.getAssociatedApis(attribute, Collections.singletonList(api), methods);
            }
        }
        return methods.getApiMethodIndexMap().getApplicableApis().get(api.getId());
    }

    private boolean isAttributeSatisfied(Attribute attribute, GatewayAPI api) {
        return AttributeEvaluatorInstanceFactory.getOperationEvaluator(attribute.getOperation()).evaluateOperation(attribute,
                AttributeEvaluatorInstanceFactory.getAttributeEvaluator(attribute, api));
    }

    private APIResourceIndex union(APIResourceIndex one, APIResourceIndex other) {
        if (one == null || other == null) {
            return one == null ? other : one;
        }
        if (one.getApplicableResources().isEmpty() || other.getApplicableResources().isEmpty()) {
            return new APIResourceIndex();
        }
        one.addAllResources(other);
        return one;
    }

    private APIResourceIndex intersect(APIResourceIndex one, APIResourceIndex other) {
        if (one == null || other == null) {
            return null;
        }
        if (one.getApplicableResources().isEmpty() || other.getApplicableResources().isEmpty()) {
            return one.getApplicableResources().isEmpty() ? other : one;
        }
        APIResourceIndex both = new APIResourceIndex();
        for (ResourceMethodIndex resource : one.getApplicableResources().values()) {
            for (String method : resource.getApplicableMethods()) {
                if (other.isMethodApplicable(resource.getResourceName(), method)) {
                    both.addMethod(resource.getResourceName(), method);
                }
            }
        }
        return both.getApplicableResources().isEmpty() ? null : both;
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
