/*
 * Builds the policy enforcements of one API, grouped by stage key, either at API (service) level
 * or for a single REST path and method or SOAP operation. The public entry point finds the API
 * through the bean registry and then takes one of two branches. The first gathers whole policies,
 * global ones first and then those indexed at service scope, and clones all their enforcements.
 * The second resolves the effective policy actions from the API, its scopes, the path and method,
 * and global policies, and keeps only the enforcements whose object id matches one of those
 * actions. Both branches fill a map from stage key to enforcement list, which becomes one
 * PolicyEnforcements per stage inside the returned wrapper.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyEnforcementsWrapper;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.ScopableObject;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.core.handlers.scope.ScopeUtils;
import com.zallador.apigateway.core.policy.GlobalPolicyUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.PolicyUtil;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PolicyAPIAssociationHandler {

    /**
     * Logging resource bundle.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyAPIAssociationHandler.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    /**
     * Overload that passes no explicit scope, so a REST resource is resolved through the scopes of
     * its path and method.
     */
    public static PolicyEnforcementsWrapper getPolicyEnforcementsForAPI(String apiID, String resourcePath, String method) throws Exception {

        return getPolicyEnforcementsForAPI(apiID, resourcePath, method, null);
    }

    /**
     * Get the policy Enforcement object associated for the given API.
     *
     * @param apiID
     * @return wrapper of the {@link PolicyEnforcements} per stage
     * @throws Exception
     *             If the API or the Resource path is not present.
     */
    public static PolicyEnforcementsWrapper getPolicyEnforcementsForAPI(String apiID, String resourcePath, String method, String scope) throws Exception {
        List<PolicyEnforcements> returnList = new ArrayList<>();

        IAPIPolicyAssociationStore apiPolicyAssociationStore = (IAPIPolicyAssociationStore) BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
        APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        GatewayAPI api = apiManager.getApi(apiID);
        // An unknown API id is logged and then thrown as a bad request, both using the same
        // localized message key.
        if (api == null) {
            LocalizedMessage newMessage = LOG_RES.newMessage("0001.0007", apiID);
            LOG_RES.logger().error("0001.0007", (Object)apiID);
            throw new BadRequestException(newMessage.getMessage());
        }

        Map<String, List<Enforcement>> enforcementsMap = new HashMap<>();
        // Without a resource path, only service-level and global policies count, and the method
        // and scope arguments are ignored.
        if (resourcePath == null) {
            APIPolicyIndex apiPolicyIndex = apiPolicyAssociationStore.getAPIPolicyIndex(apiID);
            List<String> policesForScope = apiPolicyIndex.getPolicesForScope(PolicyScope.SERVICE);
            List<Policy> asPolicies = ScopeUtils.getAsPolicies(policesForScope);
            // Reordering trick: the API's own policies are appended to the global list, and then
            // asPolicies is refilled from it, so the final order is global first. If there are no
            // global policies, asPolicies keeps only the service-scope policies.
            List<Policy> globalPolicyList = GlobalPolicyUtils.getGlobalPoliciesForAPI(apiID, true);
            if (globalPolicyList != null) {
                globalPolicyList.addAll(asPolicies);
                asPolicies.clear();
                asPolicies.addAll(globalPolicyList);
            }
            enforcementsMap = getEnforcementsListForPolicy(asPolicies);
        } else {
            // The method is lowercased before it goes into the scope key and the operation-map
            // lookup, so "GET" and "get" behave alike.
            List<PolicyAction> policyActionlist = getPolicyActions(api, resourcePath, method != null ? method.toLowerCase() : null, scope);
            convertToEnforcement(enforcementsMap, policyActionlist);
        }

        // Stages come out in HashMap iteration order, which is not the order in which they were
        // collected.
        for (Map.Entry<String, List<Enforcement>> entry : enforcementsMap.entrySet()) {
            String stageKey = entry.getKey();
            PolicyEnforcements enforcements = new PolicyEnforcements(stageKey);
            enforcements.setEnforcements(entry.getValue());
            returnList.add(enforcements);
        }
        return new PolicyEnforcementsWrapper(returnList);
    }

    /**
     * Collects the policy actions that apply to one resource, first into a map filled by
     * ScopeUtils and then flattened into a list. REST resources are matched by path and optional
     * method, SOAP resources by operation name.
     */
    private static List<PolicyAction> getPolicyActions(GatewayAPI api, String resource, String method, String scope) throws BadRequestException {
        List<PolicyAction> effectivePolicyAction = new ArrayList<>();
        Map<String, List<PolicyAction>> effectivePolicyActionMap = new HashMap<>();

        // Determine fully-qualified resource+method
        // key. The method should only be provided for REST APIs
        String scopeKey = null;
        // Kept so the SOAP branch below can tell whether an operation was actually found.
        SOAPOperation op = null;
        if (method != null) {
            // Example: method "get" and resource "/pets" give the key "get_/pets".
            scopeKey = method + "_" + resource;
        } else if (api.isRestAPI()) {
            // A REST request without a method is keyed by the path alone.
            scopeKey = resource;
        } else if (api.isSoapAPI()) {
            // Determine fully-qualified resource+method
            SOAPAPI apiDef = (SOAPAPI) api.getApiDefinition();
            // The operation name must match exactly. Example: namespace "urn:x" and operation
            // "Add" give the key "{urn:x}Add".
            Optional<SOAPOperation> findFirst = apiDef.getOperationsInfo().stream().filter(soapOperation -> soapOperation.getName().equals(resource)).findFirst();
            if (findFirst.isPresent()) {
                op = findFirst.get();
                scopeKey = "{" + op.getNamespace() + "}" + op.getName();
            }
        }
        // With no key (an unmatched SOAP operation name, or an API that is neither REST nor SOAP),
        // nothing is collected and an empty list is returned without an error.
        if (scopeKey != null) {
            // Actions attached to the API itself are collected first, with the API passed as the
            // only scopable object.
            ScopeUtils.getPolicyActionsFromScope(effectivePolicyActionMap, Collections.singletonList(api));

            // Add any Policy Actions for the effective/fully-qualified
            // resource+method
            if (api.isRestAPI()) {
                RestAPI restAPI = (RestAPI) api.getApiDefinition();
                Path path = restAPI.getPath(resource);
                // An unknown path is a bad request.
                if (path == null) {
                    LocalizedMessage newMessage = LOG_RES.newMessage("0001.0112", resource, api.getApiName(), api.getApiVersion());
                    LOG_RES.logger().error("0001.0112", (Object)resource, (Object)api.getApiName(), (Object)api.getApiVersion());
                    throw new BadRequestException(newMessage.getMessage());
                }

                // An explicit scope replaces the path and method scopes completely. Only that
                // named API scope is added, and the method is not checked against the path.
                if (scope != null) {
                    List<String> scopes = Arrays.asList(scope);
                    addPolicyActionFromScope(api, effectivePolicyActionMap, scopes);
                } else {
                    List<String> scopes = path.getScopes();
                    if (scopes != null) {
                        addPolicyActionFromScope(api, effectivePolicyActionMap, scopes);
                    }
                    // If the HTTP method is present, add Policy
                    // Actions associated with that
                    // method, if any
                    if (CollectionUtils.neitherNullNorEmpty(method)) {
                        // The lookup uses the lowercased method. A method that the path does not
                        // define is a bad request.
                        Operation resourceMethod = path.fetchOperationMap().get(method);
                        if (resourceMethod == null) {
                            LocalizedMessage newMessage = LOG_RES.newMessage("0001.0114", method, resource, api.getApiName(), api.getApiVersion());
                            LOG_RES.logger().error("0001.0114", (Object)method, (Object)resource, (Object)api.getApiName(), (Object)api.getApiVersion());
                            throw new BadRequestException(newMessage.getMessage());
                        } else {
                            scopes = resourceMethod.getScopes();
                            if (scopes != null) {
                                addPolicyActionFromScope(api, effectivePolicyActionMap, scopes);
                            }
                        }

                    }
                }

                // Next add any Policy Actions from global policies tied to the
                // resource/method
                ScopeUtils.addGlobalPolicyToMethod(effectivePolicyActionMap, api.getId(), scopeKey, resource, method, null);
            } else if (api.isSoapAPI()) {

                // The operation is null here only when a method was supplied for a SOAP API,
                // because then the key came from the method and no operation lookup took place.
                if (op == null) {
                    LocalizedMessage newMessage = LOG_RES.newMessage("0001.0113", resource, api.getApiName(), api.getApiVersion());
                    LOG_RES.logger().error("0001.0113", (Object)resource, (Object)api.getApiName(), (Object)api.getApiVersion());
                    throw new BadRequestException(newMessage.getMessage());

                }
                if (op.getScopes() != null) {
                    addPolicyActionFromScope(api, effectivePolicyActionMap, op.getScopes());
                }
                // Next add any Policy Actions from global policies tied to the
                // operation
                ScopeUtils.addGlobalPolicyToMethod(effectivePolicyActionMap, api.getId(), scopeKey, scopeKey, null, null);
            }
        }
        // Map to list

        for (Map.Entry<String, List<PolicyAction>> entry : effectivePolicyActionMap.entrySet()) {
            // Each entry's actions stay together, but the order of entries follows HashMap
            // iteration.
            effectivePolicyAction.addAll(entry.getValue());
        }
        return effectivePolicyAction;
    }

    /**
     * Resolves scope names against the API's declared scopes without regard to case. A name with
     * no match is skipped silently, and when two declared scopes match, the first one wins.
     */
    private static void addPolicyActionFromScope(GatewayAPI api, Map<String, List<PolicyAction>> effectivePolicyActionMap, List<String> scopes) {
        List<ScopableObject> applicableScopes = new ArrayList<>();
        for (String scope : scopes) {
            // Look up the scope name in the list of API scopes and add that
            // scope instance to the list of applicable scopes
            Optional<Scope> findFirst = api.getScopes().stream().filter(scopeName -> scopeName.getName().equalsIgnoreCase(scope)).findFirst();
            if (findFirst.isPresent()) {
                // The cast is needed because the ScopeUtils call takes a list of ScopableObject.
                applicableScopes.add((ScopableObject) findFirst.get());
            }
        }
        ScopeUtils.getPolicyActionsFromScope(effectivePolicyActionMap, applicableScopes);
    }

    /**
     * For each action, reads its parent policy and, stage by stage, copies only the enforcements
     * whose object id equals the action id. Every stage of that policy gets an entry in the map,
     * even when no enforcement matched and its list is empty.
     */
    private static void convertToEnforcement(Map<String, List<Enforcement>> returnMap, Collection<PolicyAction> policyActionlist) {
        for (PolicyAction policyAction : policyActionlist) {

            Policy parentPolicy = PolicyUtil.getParentPolicy(policyAction);
            List<PolicyEnforcements> policyEnforcements = parentPolicy.getPolicyEnforcements();
            String id = policyAction.getId();

            policyEnforcements.stream().forEach(policyEnforcement ->

            {
                List<Enforcement> enforcementsList = new ArrayList<>();
                for (Enforcement enforcement : policyEnforcement.getEnforcements()) {
                    if (enforcement.getEnforcementObjectId().equals(id)) {
                        enforcementsList.add(cloneEnforcements(parentPolicy, enforcement));
                    }
                }
                String stageKey = policyEnforcement.getStageKey();
                collectEnforcementsWithKey(returnMap, enforcementsList, stageKey);
            }

            );

        }
    }

    /**
     * Copies only the object id and the order, and stamps the parent policy id. The result is a
     * new instance, so later merging never alters the policy's own enforcement objects.
     */
    private static Enforcement cloneEnforcements(Policy parentPolicy, Enforcement enforcement) {
        Enforcement copyEnforcement = new Enforcement();
        copyEnforcement.setEnforcementObjectId(enforcement.getEnforcementObjectId());
        copyEnforcement.setOrder(enforcement.getOrder());
        copyEnforcement.setParentPolicyId(parentPolicy.getId());
        return copyEnforcement;
    }

    /**
     * Returns an empty list when the policy or its enforcements are null.
     */
    private static List<Enforcement> cloneEnforcementList(Policy parentPolicy, List<Enforcement> enforcements) {
        List<Enforcement> enforcementList = new ArrayList<>();
        if (parentPolicy != null && enforcements != null) {
            enforcements.stream().forEach(enforcement -> enforcementList.add(cloneEnforcements(parentPolicy, enforcement)));
        }
        return enforcementList;
    }

    /**
     * Merges every enforcement of every policy by stage key, keeping the order in which the
     * policies are given.
     */
    private static Map<String, List<Enforcement>> getEnforcementsListForPolicy(List<Policy> policies) {
        Map<String, List<Enforcement>> returnMap = new HashMap<>();
        for (Policy policy : policies) {
            List<PolicyEnforcements> policyEnforcements = policy.getPolicyEnforcements();

            policyEnforcements.stream().forEach(policyEn -> {
                List<Enforcement> enforcements = cloneEnforcementList(policy, policyEn.getEnforcements());
                collectEnforcementsWithKey(returnMap, enforcements, policyEn.getStageKey());

            });
        }
        return returnMap;
    }

    /**
     * The first list for a stage is stored as it is, and later lists are appended to it, so the
     * stored list is mutated. Both callers pass a newly created list, so no policy data is
     * changed.
     */
    private static void collectEnforcementsWithKey(Map<String, List<Enforcement>> returnMap, List<Enforcement> enforcements, String stageKey) {
        if (returnMap.get(stageKey) != null) {
            returnMap.get(stageKey).addAll(enforcements);
        } else {
            returnMap.put(stageKey, enforcements);
        }
    }

    /**
     * Looks up the bean on every call, unlike the cached copy in PolicyInfoManager.
     */
    public static PolicyManager getPolicyManager() {
        return (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
    }

    public static APIManager getAPIManager() {
        return (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
    }
}
