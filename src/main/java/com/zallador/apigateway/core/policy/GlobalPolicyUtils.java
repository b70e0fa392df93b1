package com.zallador.apigateway.core.policy;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.APIResourceIndex;
import com.zallador.apigateway.api.model.policy.GlobalPolicyAPIMethodIndex;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationMessage;
import com.zallador.apigateway.api.model.policy.exception.ResourcePolicyValidationError;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import com.zallador.apigateway.core.handlers.APIPolicyActionAssociationHandler;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.policy.scope.ScopeEvaluator;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.cache.APIGatewayCaches;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.cache.CacheType;
import com.zallador.pg.cache.ICache;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.exceptions.EnforcementValidationException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.persistence.PersistenceHandlerUtil;
import com.zallador.pg.policy.BaseGlobalPolicyUtils;
import com.zallador.pg.service.Service;
import com.zallador.pg.util.RuntimeWSDLUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class GlobalPolicyUtils {

  public static final String ERROR_MSG_KEY = "0002.9999";

  private static PGLoggingResources LOGGER =
      new PGLoggingResources(GlobalPolicyUtils.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

  private GlobalPolicyUtils() {}

  private static Function<String, PolicyAction> POLICY_ACTION_TRANSLATOR =
      id -> getPolicyManager().getPolicyAction(id);

  
  /**
   * Returns whether the given global policy applies to the given resource and method of an API.
   * 
   * @param policyId global policy to apply
   * @param apiId API for which to determine if global policy applies.
   * @param resource method for which to check if global policy applies.
   * @param method method type for which to check if global policy applies.
   * @return true if global policy is applicable, false otherwise.
   */
  public static boolean isGlobalPolicyApplicable(String policyId, String apiId,
      String resource, String method) {
    return BaseGlobalPolicyUtils.isGlobalPolicyApplicable(policyId, apiId, resource, method);
  }

  /**
   * Checks whether the given global policy can be activated, i.e. there is no conflict between the
   * policy actions defined in the global policy and the already active global policies.
   * 
   * If a conflict is detected an EnforcementValidationException is thrown, any other error results
   * in a generic Exception.
   * 
   * @param policyId global policy to check
   * @param forceScopeEvaluation indicator to force scope evaluation.
   * @param onlyActiveAPIs indicator to find applicable methods only for active APIs.
   * @throws Exception
   * 
   */
  public static void checkConflictForGlobalPolicy(String policyId, boolean forceScopeEvaluation,
      boolean onlyActiveAPIs) throws Exception {
    Policy gp = GlobalPolicyUtils.verifyGlobalPolicy(policyId);
    if (gp == null) {
      throw new IllegalArgumentException("Not a valid global policy");
    }
    // The policy is marked active only for the duration of the check, so the conflict evaluation
    // treats it as enforced. The finally block restores the flag even when a conflict is thrown,
    // and it only ever resets a policy that started inactive.
    boolean alreadyActive = gp.isActive();
    try {
      gp.setActive(true);
      updateDesignTimePolicyActions(gp.getId(), forceScopeEvaluation, onlyActiveAPIs);
    } finally {
      if (!alreadyActive) {
        gp.setActive(alreadyActive);
      }
    }
  }
  
  public static void effectivePolicy(Policy policy) throws EffectivePolicyException {
    if (policy == null) {
      return;
    }
    List<String> allActions = policy.getPolicyActions();
    // The system log-invocation policy must keep its own action. Removing that action is rejected
    // before the dependency conditions are checked.
    if (policy.isSystemPolicy()) {
      if (policy.getId().equals("GlobalLogInvocationPolicy") && 
          !allActions.contains("GlobalLogInvocationPolicyAction")) {
        LocalizedMessage msg = LOGGER.newMessage("0002.0082");
        LOGGER.logger().errorString(msg);
        throw new BadRequestException(msg.getMessage());
      }
    }
    // Action ids that resolve to null are dropped before validation, so only resolvable actions
    // are checked.
    List<PolicyAction> policyActionList =
        FluentIterable.from(policy.getPolicyActions()).transform(POLICY_ACTION_TRANSLATOR)
            .filter(Predicates.notNull()).toList();
    getPolicyDependencyEvaluator().validateConditions(policyActionList);
  }
  


  
  /**
   * Returns the list of global policies applicable for given API (runtime call), or null if there
   * are none.
   * 
   * @param apiId API for which global policies are needed
   * @param onlyActiveGlobalPolicy indicator to return only active global policies
   * @return list of global policies applicable for given API
   */
  public static List<Policy> getGlobalPoliciesForAPI(String apiId,
      boolean onlyActiveGlobalPolicy) {
    // This returns null, never an empty list, when the id is missing, nothing is mapped, or no
    // policy passes the active filter.
    if (CollectionUtils.eitherNullOrEmpty(apiId)) {
      return null;
    }
    Set<String> policyIdSet = getAPIGlobalPolicyMapCache().get(apiId);
    if (CollectionUtils.eitherNullOrEmpty(policyIdSet)) {
      return null;
    }
    List<Policy> policyList = new ArrayList<Policy>();
    for (String policyId : policyIdSet) {
      Policy policy = GlobalPolicyUtils.getPolicyManager().getPolicy(policyId);
      if (policy == null) {
        continue;
      }
      if (onlyActiveGlobalPolicy) {
        if (policy.isActive()) {
          policyList.add(policy);
        }
      } else {
        policyList.add(policy);
      }
    }
    if (CollectionUtils.eitherNullOrEmpty(policyList)) {
      return null;
    }
    return policyList;
  }

  /**
   * Returns the list of APIs for which given global policy is applicable (runtime call).
   * 
   * @param policyId global policy id
   * @param forceScopeEvaluation indicator to force scope evaluation.
   * @param onlyActiveAPI indicator to return only active APIs
   * @return list of APIs for which given global policy is applicable.
   */
  public static List<GatewayAPI> getAPIForGlobalPolicy(String policyId,
      boolean forceScopeEvaluation, boolean onlyActiveAPI) {
    return getAPIForGlobalPolicy(policyId, null, forceScopeEvaluation, onlyActiveAPI);
  }

  private static ICache<String, Set<String>> getAPIGlobalPolicyMapCache() {
    return CacheManager.getCache(CacheType.API_GLOBAL_POLICY_MAP,
        APIGatewayCaches.APIGlobalPolicyCache.class);
  }

  /**
   * Return set of global policies applicable for given API (runtime call).
   * 
   * @param apiId API for which to return global policies
   * @return set of global policies applicable for given API.
   */
  public static Set<String> getGlobalPoliciesForAPI(String apiId) {
    // validateId is true for a null or empty id, so a missing id yields null here.
    if (GlobalPolicyUtils.validateId(apiId)) {
      return null;
    }

    ICache<String, Set<String>> apiGlobalPolicyCache = GlobalPolicyUtils.getAPIGlobalPolicyMapCache();
    if (CollectionUtils.eitherNullOrEmpty(apiGlobalPolicyCache.get(apiId))) {
      return null;
    }

    // Callers get a read-only view of the cached set. Because it is a view, later removals from
    // the cache show through it.
    return Collections.unmodifiableSet(apiGlobalPolicyCache.get(apiId));
  }

  /**
   * Removes API from the list of APIs for which given set of global policies are applied.
   * 
   * @param globalPolicyIds global policies for which to update the API list.
   * @param apiId api to remove
   */
  public static void removeGlobalPoliciesForAPI(Set<String> globalPolicyIds, String apiId) {
    // A null id set or a null/empty API id makes this a no-op.
    if (globalPolicyIds == null || CollectionUtils.neitherNullNorEmpty(apiId) == false) {
      return;
    }
    // The copy is needed because callers may pass the read-only view from
    // getGlobalPoliciesForAPI(String). That view is backed by the cached set that
    // removeGlobalPolicyForAPI shrinks, so iterating it directly would modify the set while it is
    // being iterated.
    Set<String> policyIdCopy = new HashSet<String>(globalPolicyIds);
    policyIdCopy.forEach(gpId -> removeGlobalPolicyForAPI(gpId, apiId));
  }
  
  

  /**
   * Removes API from the list of APIs for which given global policy is applied.
   * 
   * @param globalPolicyId global policy for which to update the API list.
   * @param apiId api to remove
   */
  public static void removeGlobalPolicyForAPI(String globalPolicyId, String apiId) {
    LOGGER.logger().debugString(() -> String.format("Removing globalpolicy: %s for apiId:%s", globalPolicyId, apiId));
    // The link is removed in both directions: the policy id from the API's set in the
    // API-to-policy cache, and the API from the policy's method index.
    Set<String> globalPolicySet = getAPIGlobalPolicyMapCache().get(apiId);
    LOGGER.logger().debugString(() -> String.format("global policy set: %s", globalPolicySet));
    if (CollectionUtils.neitherNullNorEmpty(globalPolicySet)) {
      LOGGER.logger().debugString(() -> String.format("Removed globalpolicy: %s for apiId:%s", globalPolicyId, apiId));
      globalPolicySet.remove(globalPolicyId);
    }
    LOGGER.logger().debugString(() -> String.format("After removal global policy set: %s", getAPIGlobalPolicyMapCache().get(apiId)));

    GlobalPolicyAPIMethodIndex index = BaseGlobalPolicyUtils.getGlobalPolicyCache()
        .get(globalPolicyId);
    if (index != null) {
      index.removeAPI(apiId);
    }
  }

  
  /**
   * 
   * Remove policy from cache and remove the cache entry of API policy
   * 
   * 
   * @param policyId policy for which to clear the entry
   */
  public static synchronized void removePolicyFromCache(String policyId) {
    // The method is synchronized so that the cache entry is dropped only after every API listed in
    // the index has had its reverse mapping removed.
    ICache<String, GlobalPolicyAPIMethodIndex> globalPolicyCache = BaseGlobalPolicyUtils.getGlobalPolicyCache();
    GlobalPolicyAPIMethodIndex index = globalPolicyCache.get(policyId);
    if (index != null) {
      index.getApplicableApis().keySet().forEach(apiId -> GlobalPolicyUtils.removeGlobalPolicyForAPI(policyId, apiId));
      globalPolicyCache.remove(policyId);
    }
  }
  

  /**
   * 
   * Executes the pre-configured policy action dependency handlers for the given API.
   * 
   * @param api for which to update the global policy details
   * @throws Exception
   */
  public static void updateAPIDesignTimePolicyActions(GatewayAPI api) throws Exception {
    // Validation failures are logged together with their error list and rethrown unchanged. Other
    // exceptions are also logged and rethrown.
    if (api == null) {
      throw new IllegalArgumentException("API is null");
    }
    try {
      getAPIPolicyActionAssociationHandler().handlePostCreate(api);
    } catch (EnforcementValidationException ex) {
      LOGGER.logger().error(GlobalPolicyUtils.ERROR_MSG_KEY,
          new Object[] {ex.getMessage() + " \n " + ex.getErrorList()});
      throw ex;
    } catch (Exception e) {
      LOGGER.logger().error(GlobalPolicyUtils.ERROR_MSG_KEY, e);
      throw e;
    }
  }

  public static void updateAPIGlobalPolicyDetails(GatewayAPI api) {
    if (api == null) {
      throw new IllegalArgumentException("API is null");
    }

    // Existing mappings for this API are cleared first, so that policies whose scope no longer
    // matches the API do not stay attached to it.
    GlobalPolicyUtils.removeGlobalPoliciesForAPI(
        GlobalPolicyUtils.getGlobalPoliciesForAPI(api.getId()), api.getId());
    Map<String, Object> globalPolicyFilter = new HashMap<String, Object>();
    globalPolicyFilter.put("policyScope", "global");

    // The filter map narrows the query, and the policy scope is then checked again against the
    // enum, so only GLOBAL policies are evaluated.
    List<Policy> globalPolicyList =
        GlobalPolicyUtils.getPolicyManager().getPoliciesBasedOnRegex(null, globalPolicyFilter, 0, -1).stream()
            .filter(policy -> policy.getPolicyScope() == PolicyScope.GLOBAL).collect(Collectors.toList());

    globalPolicyList.forEach(gp -> {
      LOGGER.logger().debug("0002.0058", new Object[] {api.getApiName(), gp.getId() + "[" + gp.getNames() + "]"}); 
      try {
        if (GlobalPolicyUtils.getPolicyManager().getScopeEvaluator().isAPISatisfyScope(gp.getScope(), api) == false) {
          return;
        }
        LOGGER.logger().debug("0002.0059", new Object[] {api.getApiName(), gp.getId() + "[" + gp.getNames() + "]"}); 
        GlobalPolicyAPIMethodIndex globalPolicyAPIMethodIndex = mergeResultWithExistingResult(api, gp);
        if (globalPolicyAPIMethodIndex != null) {
          gp.getScope().getResult().setApiMethodIndexMap(globalPolicyAPIMethodIndex);
        }
        GlobalPolicyUtils.writeGlobalPolicyToCache(gp);
      } catch (Exception ex) {
        LOGGER.logger().error("0002.0060",
            new Object[] {gp.getId() + "[" + gp.getNames() + "]", api.getApiName()}, ex);
        // Any exception here is rethrown from inside forEach. The remaining global policies are
        // therefore skipped for this API, and the failure reaches the caller.
        throw ex;
      }
    });
  }

  /**
   * This copies this API's entry from the policy's freshly evaluated scope result into the cached
   * index, leaving other APIs' entries untouched. It returns null when the policy has no cached
   * index yet, and the caller then keeps the scope result unchanged.
   */
  private static GlobalPolicyAPIMethodIndex mergeResultWithExistingResult(GatewayAPI api,
      Policy gp) {
    GlobalPolicyAPIMethodIndex globalPolicyAPIMethodIndex =
        CacheManager
            .getCache(CacheType.GLOBAL_POLICY_API_MAP, APIGatewayCaches.GlobalPolicyAPIMethodCache.class)
            .get(gp.getId());
    if (globalPolicyAPIMethodIndex != null) {
      APIResourceIndex apiMethodIndexForThisAPI =
          gp.getScope().getResult().getApiMethodIndexMap().getApplicableApis().get(api
              .getEntityId());
      if (apiMethodIndexForThisAPI != null) {
        globalPolicyAPIMethodIndex.getApplicableApis()
            .put(api.getEntityId(), apiMethodIndexForThisAPI);
      }
    }
    return globalPolicyAPIMethodIndex;
  }
  
  /**
   * 
   * Triggers updates for global policy updates. This API will compute the set of APIs for which
   * this global policy will apply and execute the pre-configured policy action dependency handlers.
   * 
   * @param policyId for which to update the global policy details
   * @param forceScopeEvaluation indicator to force scope evaluation.
   * @param onlyForActiveAPIs indicator for update target api with only active apis
   * @throws Exception
   */
  public static void updateDesignTimePolicyActions(String policyId,
      boolean forceScopeEvaluation, boolean onlyForActiveAPIs) throws Exception {
    List<GatewayAPI> apiList =
        GlobalPolicyUtils.getAPIForGlobalPolicy(policyId, forceScopeEvaluation, onlyForActiveAPIs);
    List<EnforcementValidationMessage> errorMessagesList = new ArrayList<EnforcementValidationMessage>();
    StringBuilder errorMessage = new StringBuilder();
    if (apiList != null) {
        // Errors are collected across all APIs and reported as one EnforcementValidationException
        // at the end, so every API is still processed. Exceptions of any other type are only
        // logged and do not stop the loop.
        apiList.forEach(api -> {
        try {
          boolean applyPolicyAction = true;
          // When restricted to active APIs, inactive ones are skipped, and their dependency
          // handlers are not run.
          if (onlyForActiveAPIs) {
            applyPolicyAction = api.getIsActive();
          }
          if (applyPolicyAction) {
            Policy gp = GlobalPolicyUtils.getPolicyManager().getPolicy(policyId);
            LOGGER.logger().debug("0002.0065", new Object[] {gp.getId() + "[" + gp.getNames() + "]", api.getApiName()}); 
            GlobalPolicyUtils.getAPIPolicyActionAssociationHandler().handlePostCreate(api);
          }
        } catch (EnforcementValidationException ex) {
          errorMessagesList.addAll(ex.getErrorList());
          if (CollectionUtils.neitherNullNorEmpty(ex.getErrorList())) {
            for (EnforcementValidationMessage errMsg : ex.getErrorList()) {
              String messageKey = "0002.0053";
              LocalizedMessage message = LOGGER.newMessage(messageKey);
              if (errorMessage.length() > 0) {
                errorMessage.append(", ");
              }
              if (CollectionUtils.neitherNullNorEmpty(errMsg.getErrorOnResource())) {
                // Only the first resource error of each message is reported. SOAP APIs get their
                // own message key, but with the same API name, resource and method arguments.
                ResourcePolicyValidationError errorOnResource = errMsg.getErrorOnResource().get(0);
                messageKey =
                    api.isSoapAPI() == true ? "0002.0056"
                        : "0002.0053";
                message = LOGGER.newMessage(messageKey, new Object[] {errMsg.getApiName(),
                    errorOnResource.getResource(), errorOnResource.getMethod()});
              }
              errorMessage.append(message.getMessage());
              if (CollectionUtils.neitherNullNorEmpty(errMsg.getErrorOnResource())) {
                errorMessage.append(" - ").append(errMsg.getErrorOnResource().get(0).getErrorMessage());
              }
            }
          }
        } catch (Exception e) {
          LOGGER.logger().errorStackTrace(e.getMessage(), e);
        }
      });
    }
    if (CollectionUtils.neitherNullNorEmpty(errorMessagesList)) {
      LOGGER.logger().error(ERROR_MSG_KEY, new Object[] {errorMessagesList.toString()});
      throw new EnforcementValidationException(errorMessage.toString(), errorMessagesList);
    }
  }

  /**
   * Only SOAP APIs that have a runtime service get their WSDL modified. Failures are gathered into
   * a single exception with one formatted line per API, for example "API - Orders [ 1.0 ] -
   * reason." followed by a newline.
   */
  public static void checkTransports(List<GatewayAPI> activeAPIs, String... transports)
      throws Exception {
    if (CollectionUtils.eitherNullOrEmpty(activeAPIs)) {
      return;
    }
    StringBuilder message = new StringBuilder();
    for (GatewayAPI api : activeAPIs) {
      if (api == null) {
        continue;
      }
      ServiceType apiType = ServiceType.fromString(api.getApiDefinition().getType());
      Service service = getAPIManager().getRuntimeServiceProvider().getService(api.getId(), apiType);

      if (service == null) {
        continue;
      }
      try {
        if (apiType == ServiceType.SOAP) {
          RuntimeWSDLUtils.modifyWsdl(api, transports);
        } else {
          continue;
        }
      } catch (Exception ex) {
        String msg = "API - %s [ %s ] - %s.%n";
        message.append(String.format(msg, api.getApiName(), api.getApiVersion(), ex.getMessage()));
      }
    }
    if (message.length() > 0) {
      throw new Exception(message.toString());
    }
  }

  public static void updateGlobalPolicy(Policy oldPolicy, Policy newPolicy) throws Exception {
    // The APIs the policy covers before the update are captured up front. Both this call and the
    // later ones request only active APIs.
    List<GatewayAPI> oldActiveAPIs = getAPIForGlobalPolicy(newPolicy.getId(), false, true);// by default
                                                                          // active apis

    if (newPolicy.isActive()) {
      // Transports are validated only when the new policy is active.
      BaseGlobalPolicyUtils.containsValidTransport(newPolicy);
    }
    List<GatewayAPI> newActiveAPIs = null;
    try {
      // Remove the cached API from the policy for a fresh start
      // This is done, so that the results from getAPIforGlobalPolicy is done after performing
      // refresh
      removePolicyFromCache(newPolicy.getId());
      updateDesignTimePolicyActions(newPolicy.getId(), true, true);
      
      newActiveAPIs = getAPIForGlobalPolicy(newPolicy.getId(), false, true);// by default
                                                                            // active apis
      checkTransports(newActiveAPIs);
    } catch (Exception ex) {      
      // The APIs evaluated under the new policy are captured before the rollback. After the old
      // policy is saved and re-applied, they get their design-time actions recomputed so that none
      // of them keeps the failed new policy. The original exception is then rethrown.
      newActiveAPIs = getAPIForGlobalPolicy(newPolicy.getId(), false, true);// by default active apis
      
      removePolicyFromCache(newPolicy.getId());
      PersistenceHandler.GatewayPersistenceHandler<String, Policy> policyPersistenceHandler = PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.POLICIES);
      policyPersistenceHandler.saveEntity(oldPolicy.getEntityId(), oldPolicy);
      updateDesignTimePolicyActions(oldPolicy.getId(), true, true);
      
      if (newActiveAPIs != null) {
        updateDesignTimePolicy(newActiveAPIs);
      }
      throw ex;
    }
    
    // On success, only APIs that the policy no longer covers are refreshed, both at design time
    // and at runtime. APIs still covered were already handled by updateDesignTimePolicyActions
    // above.
    if (oldActiveAPIs != null) {
      if (newActiveAPIs != null) {
        // only APIs no longer covered by the policy need to be updated
        oldActiveAPIs.removeAll(newActiveAPIs);
      }
      
      updateDesignTimePolicy(oldActiveAPIs);
      PolicyUtils.updateRunTimePolicyActionsForAPIs(oldActiveAPIs);
    }
  }

  /**
   * Each API is handled independently: a failure is logged, and the remaining APIs are still
   * updated.
   */
  private static void updateDesignTimePolicy(List<GatewayAPI> activeAPIs) {
    activeAPIs.forEach(api -> {
      try {
        if (api != null) {
          GlobalPolicyUtils.updateAPIDesignTimePolicyActions(api);
        }
      } catch (Exception e) {
        LOGGER.logger().error(ERROR_MSG_KEY, e);
      }});
  }

  /**
   * This returns an empty list rather than null for a missing or non-global policy id. The result
   * is sorted by API name and system version.
   */
  private static List<GatewayAPI> getAPIForGlobalPolicy(String policyId, Scope newScope,
      boolean forceScopeEvaluation, boolean onlyActiveAPI) {
    List<GatewayAPI> returnList = new ArrayList<GatewayAPI>();
    if (GlobalPolicyUtils.validateId(policyId)) {
      return Collections.emptyList();
    }

    Policy policy = GlobalPolicyUtils.verifyGlobalPolicy(policyId);
    if (policy == null || policy.getPolicyScope() != PolicyScope.GLOBAL) {
      // return empty list if this is not a global policy
      return returnList;
    }

    // When forced, the scope is re-evaluated and written to the cache before the index is read
    // below. Without forcing, the index already in the cache is used as is.
    if (forceScopeEvaluation) {
      // The scope to evaluate may be a new one; if none is passed, the policy's own scope is used.
      ScopeEvaluator scopeEvaluator = GlobalPolicyUtils.getPolicyManager().getScopeEvaluator();
      newScope = newScope != null ? newScope : policy.getScope();
      scopeEvaluator.getAPIsMatchingScope(newScope);
      GlobalPolicyUtils.writeGlobalPolicyToCache(policy);
    }

    GlobalPolicyAPIMethodIndex index =
        BaseGlobalPolicyUtils.getGlobalPolicyCache().get(policy.getId());
    if (index != null) {      
      for (String apiId : index.getApplicableApis().keySet()) {        
        boolean addAPI = true;
        // Ids in the index whose API can no longer be found are skipped. Inactive APIs are dropped
        // only when onlyActiveAPI is set.
        GatewayAPI api = GlobalPolicyUtils.getAPIManager().getApi(apiId);    
        if (api != null && onlyActiveAPI) {          
          addAPI = api.getIsActive();
        }
        if (api != null && addAPI) {
          returnList.add(api);
        }
      }
    }

    returnList.sort(GatewayAPI.API_NAME_AND_SYSTEM_VERSION_COMPARATOR);
    return returnList;
  }

  private static APIManager getAPIManager() {
    return (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
  }

  private static APIPolicyActionAssociationHandler getAPIPolicyActionAssociationHandler() {
    return (APIPolicyActionAssociationHandler) BeanConfigUtil.getInstance().getBean(
        "apiPolicyActionsDependencyHandler");
  }

  private static PolicyDependencyEvaluator getPolicyDependencyEvaluator() {
    return ((APIPolicyActionAssociationHandler) BeanConfigUtil.getInstance().getBean(
        "apiPolicyActionsDependencyHandler")).getDependencyEvalautor();
  }

  private static PolicyManager getPolicyManager() {
    return (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
  }

  /**
   * This returns true when the id is null or empty, meaning the id is unusable.
   */
  private static boolean validateId(String policyId) {
    return CollectionUtils.eitherNullOrEmpty(policyId);
  }

  /**
   * This returns null unless the id names an existing policy whose scope is GLOBAL.
   */
  private static Policy verifyGlobalPolicy(String policyId) {

    if (GlobalPolicyUtils.validateId(policyId)) {
      return null;
    }

    Policy policy = GlobalPolicyUtils.getPolicyManager().getPolicy(policyId);
    if (policy == null || policy.getPolicyScope() != PolicyScope.GLOBAL) {
      return null;
    }

    return policy;
  }

  private static void writeGlobalPolicyToCache(Policy policy) {
    GlobalPolicyUtils.getPolicyManager().getScopeEvaluator().addToCache(policy);

  }
}
