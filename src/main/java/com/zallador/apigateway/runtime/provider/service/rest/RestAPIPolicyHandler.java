/*
 * Builds the policy index for a REST API and reports which paths each scope is attached to.
 * createPolicyIndex walks every path and every operation of the API definition. For each operation
 * it merges policy actions from the API itself, the path-level scopes, the operation-level scopes
 * and then global policies into one map. It drops plain routing when mashup actions are present,
 * validates the result and stores it in the association store under an operation_path key.
 * Validation problems are gathered across all operations and thrown together at the end, while any
 * other validation failure stops the walk at once. getScopeMap reads back from the same store the
 * scope indexes that createPolicyIndex saved.
 */
package com.zallador.apigateway.runtime.provider.service.rest;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationError;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationMessage;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.ScopableObject;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.DependencyException;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.exceptions.EnforcementValidationException;
import com.zallador.pg.exceptions.MutuallyExclusiveException;
import com.zallador.pg.exceptions.OccurrenceException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.association.IAPIPolicyHandler;
import com.zallador.pg.policy.association.IPolicyDependencyEvaluator;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.scope.ScopeInformation;
import com.zallador.pg.scope.ScopeResourceIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.utils.EnforcementUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RestAPIPolicyHandler implements IAPIPolicyHandler<RestAPI> {

    /**
     * Template keys of the routing actions that are removed from an operation's effective policies
     * when a mashup action is also present; the static block below fills it once.
     */
    public static final List<String> local_actions = new ArrayList<String>(5);

    static {
        local_actions.add("straightThroughRouting");
        local_actions.add("contentBasedRouting");
        local_actions.add("contextBasedRouting");
        local_actions.add("loadBalancerRouting");
        local_actions.add("dynamicRouting");
    }

    /**
     * Used here only to localize and log message 0002.0053 when validation fails with an
     * unexpected exception.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(RestAPIPolicyHandler.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    @Override
    public APIPolicyIndex createPolicyIndex(GatewayAPI api, IPolicyDependencyEvaluator evaluator)
            throws EffectivePolicyException {
        IAPIPolicyAssociationStore apiPolicyAssociationStore = (IAPIPolicyAssociationStore) ConfigProvider
                .getInstance().getBeanProvider().getBean("apiPolicyAssociationStore");

        // The index starts with the API itself at SERVICE scope; RESOURCE and METHOD entries are
        // added below as path and operation scopes are met.
        APIPolicyIndex index = new APIPolicyIndex(api.getId());
        // Maps scope name to its ScopeResourceIndex, looked up by the names each path or operation
        // lists.
        Map<String, ScopeResourceIndex> allScopes = getAllScopes(api);
        index.addToScope(PolicyScope.SERVICE, api);
        RestAPI apiDefinition = (RestAPI) api.getApiDefinition();

        // Carries the accumulated validation message; each caught validation exception passes the
        // current value in and gets back the combined one, so later operations keep earlier
        // errors.
        EnforcementValidationMessage error = null;
        Map<String, Path> paths = apiDefinition.getPaths();
        for (Map.Entry<String, Path> pathKeySet : paths.entrySet()) {
            Path path = pathKeySet.getValue();
            String pathKey = pathKeySet.getKey();

            List<String> resourceLevelScopes = path.getScopes();
            // A path without scopes gives null here, so its operations get only API-level,
            // operation-level and global policies.
            if (resourceLevelScopes != null) {
                indexPoliciesFromScope(resourceLevelScopes, allScopes, index, PolicyScope.RESOURCE);
                for (String scopeName : resourceLevelScopes) {
                    ScopeResourceIndex scopeResourceIndex = allScopes.get(scopeName);
                    ScopeInformation scopeInfo = new ScopeInformation(pathKey);
                    // Records the path on each named scope so the scope is known to cover this
                    // whole resource.
                    scopeResourceIndex.addToIndex(scopeInfo);
                }
            }

            Map<String, Operation> operationMap = path.fetchOperationMap();
            for (Map.Entry<String, Operation> operationKeySet : operationMap.entrySet()) {
                Operation operation = operationKeySet.getValue();
                String operationKey = operationKeySet.getKey();

                // A fresh map per operation, keyed by template key as the removal below shows,
                // filled in order: API, path scopes, operation scopes, then global policies.
                Map<String, List<PolicyAction>> effectivePolicyMap = new HashMap<>();
                RuntimeHttpUtils.getPolicyActionsFromScope(effectivePolicyMap, Collections.singletonList(api));

                if (resourceLevelScopes != null) {
                    List<ScopableObject> resourceObjects = new ArrayList<>();
                    for (String scopeName : resourceLevelScopes) {
                        ScopeResourceIndex scopeResourceIndex = allScopes.get(scopeName);
                        resourceObjects.add(scopeResourceIndex.getScope());

                    }
                    RuntimeHttpUtils.getPolicyActionsFromScope(effectivePolicyMap, resourceObjects);
                }

                // Example: operation key get on path /orders gives get_/orders, the key under
                // which this operation's policy tree is stored.
                String key = operationKey + "_" + pathKey;
                List<String> methodLevelScopes = operation.getScopes();
                if (methodLevelScopes != null) {

                    indexPoliciesFromScope(methodLevelScopes, allScopes, index, PolicyScope.METHOD);
                    List<ScopableObject> methodScopes = new ArrayList<>();
                    for (String scopeName : methodLevelScopes) {
                        ScopeResourceIndex scopeResourceIndex = allScopes.get(scopeName);
                        // The path may already be recorded by a path-level scope, so an existing
                        // entry is reused and only the operation is added to it.
                        ScopeInformation scopeInformation = scopeResourceIndex.getScopeInformation(pathKey);
                        if (scopeInformation == null) {
                            scopeInformation = new ScopeInformation(pathKey);
                            scopeResourceIndex.addToIndex(scopeInformation);
                        }
                        methodScopes.add(scopeResourceIndex.getScope());
                        scopeInformation.addOperation(operationKey);

                    }
                    RuntimeHttpUtils.getPolicyActionsFromScope(effectivePolicyMap, methodScopes);
                }

                IAPIManager apiManger = (IAPIManager) ConfigProvider.getInstance().getBeanProvider()
                        .getBean("apiManager");
                // Global policies join the same map and are recorded on the index before routing
                // is trimmed and validation runs.
                apiManger.addGlobalPoliciesToAPI(effectivePolicyMap, api.getId(), key, pathKey, operationKey, index);

                // policyActions flattens every list of the map for validation and storage;
                // mashupActions and otherRouting only steer the trim below.
                List<PolicyAction> policyActions = new ArrayList<>();
                List<PolicyAction> mashupActions = new ArrayList<>();
                PolicyAction otherRouting = null;
                for (Map.Entry<String, List<PolicyAction>> templateKeySet : effectivePolicyMap.entrySet()) {
                    List<PolicyAction> allPolicyActions = templateKeySet.getValue();
                    for (PolicyAction policyAction : allPolicyActions) {
                        if ("mashupRouting".equalsIgnoreCase(policyAction.getTemplateKey()) ||
                                "mashupComposition".equalsIgnoreCase(policyAction.getTemplateKey()) ||
                                "mashupAggregator".equalsIgnoreCase(policyAction.getTemplateKey())) {
                            mashupActions.add(policyAction);
                        } else if (local_actions.contains(policyAction.getTemplateKey())) {
                            // If several routing actions appear, only the last one seen is kept
                            // here, so at most one is removed.
                            otherRouting = policyAction;
                        }

                    }
                    policyActions.addAll(allPolicyActions);
                }

                /**
                 * Removing the routing as in the case of aggregation we don't need routing
                 */
                if (!mashupActions.isEmpty() && otherRouting != null) {
                    // Example: with mashupRouting and straightThroughRouting both effective, the
                    // straightThroughRouting entry leaves both the map and the flattened list, so
                    // neither validation nor the stored tree sees it.
                    effectivePolicyMap.remove(otherRouting.getTemplateKey());
                    policyActions.remove(otherRouting);
                }

                try {
                    // Occurrence, mutual-exclusion and dependency failures are folded into error
                    // so every operation is still checked; any other exception is logged and
                    // rethrown as EffectivePolicyException, ending the walk.
                    evaluator.validateConditions(policyActions);
                } catch (OccurrenceException oEx) {
                    error = EnforcementUtils.getEffectivePolicyExceptionDetail(api, error, pathKey, operationKey,
                            effectivePolicyMap, oEx, EnforcementValidationError.ErrorType.occurrence,
                            oEx.getTemplateId(), oEx.isStageSpecific());
                } catch (MutuallyExclusiveException mEx) {
                    error = EnforcementUtils.getEffectivePolicyExceptionDetail(api, error, pathKey, operationKey,
                            effectivePolicyMap, mEx, EnforcementValidationError.ErrorType.occurrence,
                            mEx.getMutuallyExclusiveTemplateId(), false);
                } catch (DependencyException dEx) {
                    error = EnforcementUtils.getEffectivePolicyExceptionDetail(api, error, pathKey, operationKey,
                            effectivePolicyMap, dEx, EnforcementValidationError.ErrorType.occurrence, null, false);
                } catch (Exception ex) {
                    String errorMessage = LOG_RES.getLocalizedMessage("0002.0053",
                            new Object[] { api.getApiName(), pathKey, operationKey });
                    LOG_RES.logger().error("0002.0053", new Object[] { api.getApiName(), pathKey, operationKey }, ex);
                    throw new EffectivePolicyException(errorMessage + ". " + ex.getMessage(), ex);
                }
                // The tree is stored even when validation recorded an error for this operation.
                apiPolicyAssociationStore.addToTreeForAPI(api.getId(), key, policyActions);
            }

            for (ScopeResourceIndex scopeIndex : allScopes.values()) {
                // Scopes whose reference list is empty are not added to the store.
                if (!scopeIndex.getReferences().isEmpty()) {
                    apiPolicyAssociationStore.addScopeToAPI(api.getId(), scopeIndex);
                }
            }

        }

        // The exception message comes from the first resource error, while the message object
        // carries the full set.
        if (error != null) {
            throw new EnforcementValidationException(
                    error.getErrorOnResource().get(0).getErrorMessage(), error);
        }
        return index;
    }

    /**
     * @info This method gets the scope Map information, keyed by scope name, with the scope information of each
     *       path of the API the scope is attached to.
     */
    public Map<String, List<ScopeInformation>> getScopeMap(GatewayAPI api) {
        // Each scope name lists each path at most once, and a scope attached to no path of the API
        // is left out of the result.
        Map<String, List<ScopeInformation>> scopeInfo = new HashMap<>();
        IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore) ConfigProvider.getInstance().getBeanProvider()
                .getBean("apiPolicyAssociationStore");
        List<ScopeResourceIndex> scopesForAPI = store.getScopesForAPI(api.getId());
        // Only paths in the current definition are checked, so stored information for other paths
        // is ignored.
        Set<String> paths = ((RestAPI) api.getApiDefinition()).getPaths().keySet();
        for (ScopeResourceIndex scopeIndex : scopesForAPI) {
            for (String path : paths) {
                ScopeInformation scopeInformation = scopeIndex.getScopeInformation(path);
                Scope scope = scopeIndex.getScope();
                String scopeName = scope.getName();
                if (scopeInformation != null) {
                    scopeInfo.computeIfAbsent(scopeName, s -> new ArrayList<>());
                    List<ScopeInformation> scopeInformations = scopeInfo.get(scopeName);
                    // Skips a path already listed under this scope name, which matters when two
                    // stored indexes share a name.
                    long count = scopeInformations.stream().filter(x -> x.getResourcePath().equals(path)).count();
                    if (count <= 0)
                        scopeInformations.add(scopeInformation);
                }
            }
        }
        return scopeInfo;
    }
}
