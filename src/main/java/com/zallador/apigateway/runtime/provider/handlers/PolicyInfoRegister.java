/*
 * Registers scheduled policies with a policy-action registry and keeps, per consumer type, an
 * index of which policy actions apply to which API, so applications can later be attached to or
 * detached from existing SLA policies. Subclasses implement registerPolicy and use the protected
 * helpers: getIPolicyInfo wraps a raw event policy into a scoped one, registerPolicyInfo hands it
 * to the registry, and addPolicyActionToIndex records its metadata in the cache keyed by this
 * register's ConsumerType. Later, updateConsumerListToExistingPolicy, registerAppForAPI and
 * unRegisterAppForAPI walk that index to find the runtime policies by name and scope key and
 * change their consumers or registration. The index, registry and runtime caches are shared state
 * reached through static PolicyInfoRegisterUtil accessors, so an API's actions must be indexed
 * before any app-level change can find them.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.pg.cache.APIThrottlingPolicyActionIndex;
import com.zallador.pg.cache.PolicyActionMetaDataIndex;
import com.zallador.pg.cache.PolicyInfoMetaData;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.EventPolicyInfo;
import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.RawEventPolicyInfo;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.collectors.MacEntry;
import com.zallador.pg.pgmen.policy.ConsumerType;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base for consumer-type-specific registers; the ConsumerType given at construction selects which
 * entry of the shared cache this instance reads and writes, so two registers with the same type
 * share one index.
 */
public abstract class PolicyInfoRegister {
    /**
     * Resolved once at class load from the configuration provider's logging provider under the MEN
     * facility.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
                                                                   .getLoggingProvider()
                                                                   .getLoggingResources(PolicyInfoRegister.class,
                                                                                        ILoggerProvider.LoggingFacility.MEN);
    /**
     * Static, so every subclass and instance logs through this one logger; getLogger returns it.
     */
    protected static ILogger logger = LOG_RES.logger();
    /**
     * Key of this register's entry in the shared index cache; when null, addPolicyActionToIndex
     * returns without indexing anything.
     */
    private final ConsumerType type;

    public static ILogger getLogger() {
        return logger;
    }

    public PolicyInfoRegister(ConsumerType type) {
        this.type = type;
    }

    /**
     * Entry point for subclasses; the protected helpers below supply the wrapping, registry and
     * indexing steps they can combine.
     */
    public abstract void registerPolicy(ScheduledPolicyInfo policyInfo, String serviceName, String serviceId, PolicyScope scope, String scopeKey, PolicyAction policyActionKey);

    public ConsumerType getType() {
        return this.type;
    }

    /**
     * Removes an action, or a whole API, from this consumer type's index only; the registry and
     * runtime policy caches are not changed by this method.
     */
    public void removePolicyFromCache(String apiId, String policyActionId) {
        APIThrottlingPolicyActionIndex apiThrottlingPolicyActionIndex = PolicyInfoRegisterUtil.getCache()
                                                                                              .get(this.getType());
        // No index exists for this consumer type yet, so there is nothing to remove and the call
        // ends after a trace.
        if (null == apiThrottlingPolicyActionIndex) {
            this.getLogger()
                .traceString(() -> " Cache not available for consumer type - " + this.getType() + " while trying to remove apiId - " + apiId +
                                   " , policy action - " + policyActionId);
            return;
        }
        // Without a policy action id the whole API is dropped from the cache
        if (CollectionUtils.eitherNullOrEmpty(policyActionId)) {
            apiThrottlingPolicyActionIndex.removeAPIFromCache(apiId);
            return;
        }
        // Each API maps to a list of per-action indices; a null or empty list means no action was
        // ever indexed for it.
        List<PolicyActionMetaDataIndex> indexPolicyActionsForAPIId = apiThrottlingPolicyActionIndex.getPolicyActionsForAPIId(
                apiId);
        if (CollectionUtils.eitherNullOrEmpty(indexPolicyActionsForAPIId)) {
            this.getLogger()
                .traceString(
                        () -> "API id - " + apiId + " not having any policy action associated to it for consumer type - " +
                              this.getType());
            return;
        }
        // Takes the first index holding the id; addPolicyActionToIndex reuses an index that
        // already holds an action id instead of adding another, so normally at most one matches.
        PolicyActionMetaDataIndex policyActionMetaDataIndex = indexPolicyActionsForAPIId.stream()
                                                                                         .filter(
                                                                                                 x -> x.containsPolicyActionId(
                                                                                                         policyActionId))
                                                                                         .findFirst()
                                                                                         .orElse(null);
        if(null == policyActionMetaDataIndex) {
            this.getLogger()
                .traceString(
                        () -> "Policy actions not available in cache for api id - " + apiId + " for consumer type - " +
                              this.getType());
            return;
        }
        // The boolean tells whether the id was present; both outcomes are only traced, and no
        // exception reaches the caller.
        boolean removed = policyActionMetaDataIndex.removePolicyActionId(policyActionId);
        if(removed) {
            this.getLogger()
                .traceString(
                        () -> "Policy action id - " + policyActionId + " successfully removed for api id - " + apiId +
                              " for consumer type - " + this.getType() + " from cache");
        }else {
            this.getLogger()
                .traceString(
                        () -> "Policy action id - " + policyActionId + " not available  for api id - " + apiId + " for consumer type - " +
                              this.getType() + " in cache");
        }
    }

    /**
     * Rejects null or empty ids with IllegalArgumentException, then returns quietly after an info
     * log when the API is unknown or inactive.
     */
    public void removeApp(String apiId, String appId) {
        if (CollectionUtils.eitherNullOrEmpty(apiId)) {
            throw new IllegalArgumentException("API Id is not valid");
        }
        if (CollectionUtils.eitherNullOrEmpty(appId)) {
            throw new IllegalArgumentException("Application id is not valid");
        }
        // The API is looked up through the shared API manager, so its active flag reflects that
        // manager's current state.
        GatewayAPI api = PolicyInfoRegisterUtil.getAPIManager().getApi(apiId);
        if (null == api) {
            this.getLogger()
                .infoString(() -> "API id - " + apiId + " does not exists to remove association of app id - " + appId + " for consumer type " + this.getType());
            return;
        }
        if (!api.getIsActive()) {
            this.getLogger()
                .infoString(() -> "API id - " + apiId + " is not active to remove association of app id - " + appId + " for consumer type " + this.getType());
            return;
        }
        this.getLogger()
            .traceString(() -> "Removing the appId - " + appId + " for apiId - " + apiId + " for consumer type - " + this.getType());
    }

    /**
     * Same checks as removeApp: empty ids throw, an unknown or inactive API only logs and returns.
     */
    public void addApp(String apiId, String appId) {
        if (CollectionUtils.eitherNullOrEmpty(apiId)) {
            throw new IllegalArgumentException("API Id is not valid");
        }
        if (CollectionUtils.eitherNullOrEmpty(appId)) {
            throw new IllegalArgumentException("Application id is not valid");
        }
        GatewayAPI api = PolicyInfoRegisterUtil.getAPIManager().getApi(apiId);
        if (null == api) {
            this.getLogger()
                .infoString(() -> "API id - " + apiId + " does not exists to add association of app id - " + appId + " for consumer type " + this.getType());
            return;
        }
        if (!api.getIsActive()) {
            this.getLogger()
                .infoString(() -> "API id - " + apiId + " is not active to add association of app id - " + appId + " for consumer type " + this.getType());
            return;
        }
        this.getLogger()
            .traceString(() -> "Adding the appId - " + appId + " for apiId - " + apiId + " for consumer type - " + this.getType());
    }

    /**
     * Convenience overload passing no app ids, so any consumer list already on the wrapped SLA
     * policy is left as it is.
     */
    protected IPolicyInfo getIPolicyInfo(ScheduledPolicyInfo inSchedInfo, String inSvcName, String inSvcKey, PolicyScope scope, String policyActionKey, PolicyAction policyAction, String existingPolicyName) {
        return getIPolicyInfo(inSchedInfo, inSvcName, inSvcKey, scope, policyActionKey, policyAction, existingPolicyName,
                              null);
    }

    /**
     * Only RawEventPolicyInfo is wrapped into a ScopedEventPolicyInfo carrying API id, name, scope
     * and interval; any other policy type is returned unchanged, without those fields set.
     */
    protected IPolicyInfo getIPolicyInfo(ScheduledPolicyInfo inSchedInfo, String inSvcName, String inSvcKey, PolicyScope scope, String policyActionKey, PolicyAction policyAction, String existingPolicyName,
            List<String> appIds) {
        this.getLogger().traceString(() -> "Getting policy info for api -" + inSvcKey + " for policy action - " + policyAction.getId());
        this.getLogger()
            .traceString(() -> "Params inSvcName - " + inSvcName + ", scope - " + scope + ", scope key - " + policyActionKey + ", policyName - "
                    + existingPolicyName + ", policy action template - " + policyAction.getTemplateKey());
        // The raw policy comes from the schedule info and is shared by every wrapper built from
        // it, so setting consumers below changes that shared object.
        IPolicyInfo policyInfo = inSchedInfo.getPolicyInfo();
        if (policyInfo instanceof RawEventPolicyInfo) {
            this.getLogger().traceString(() -> "Policy info is a RawEventPolicyInfo " + policyInfo.getClass());
            this.getLogger().traceString(() -> "Original policy info name - " + policyInfo.getName());
            // SLA policies are named after the policy action id
            String name = policyInfo instanceof SlaPolicyInfo ? policyAction.getId() : policyInfo.getName();
            // The cast requires the raw policy to also be an EventPolicyInfo; otherwise a
            // ClassCastException reaches the caller, which the registerPolicyInfo and
            // registerPolicyPerConsumer paths catch and log.
            ScopedEventPolicyInfo scopedPolicyInfo = new ScopedEventPolicyInfo(name, inSvcName, policyInfo.getPolicyType(), (EventPolicyInfo)policyInfo, existingPolicyName);
            // Consumers are set only for a non-empty list on an SLA policy;
            // registerPolicyPerConsumer passes one app id, so for app A the list becomes just [A].
            if (CollectionUtils.neitherNullNorEmpty(appIds) && scopedPolicyInfo.getWrappedPolicyInfo() instanceof SlaPolicyInfo) {
                ((SlaPolicyInfo)scopedPolicyInfo.getWrappedPolicyInfo()).setConsumers(appIds);
            }
            this.getLogger().traceString(() -> "Policy info name - " + scopedPolicyInfo.getName());
            // API id, name, scope level and scope key tie the wrapper to the API and scope it is
            // registered for; the interval values are copied from the raw policy.
            scopedPolicyInfo.setApiId(inSvcKey);
            scopedPolicyInfo.setApiName(inSvcName);
            scopedPolicyInfo.setScopeLevel(scope);
            scopedPolicyInfo.setScopeKey(policyActionKey);
            scopedPolicyInfo.setIntervalUnit(policyInfo.getIntervalUnit());
            scopedPolicyInfo.setActualInterval(policyInfo.getActualInterval());
            // The parent key is set only when the action has a parent, so a top-level action
            // leaves it at its default.
            if (policyAction.getParentPolicyId() != null) {
                scopedPolicyInfo.setParentPolicyKey(policyAction.getParentPolicyId());
            }

            this.getLogger().traceString(() -> "Returning the scoped policy info");
            return scopedPolicyInfo;
        } else {
            this.getLogger().traceString(() -> " Not a Raw Policy info - " + policyAction.getId());
            return policyInfo;
        }
    }

    /**
     * Overload for callers with no app list; the wrapped SLA policy keeps its own consumers.
     */
    protected void registerPolicyInfo(ScheduledPolicyInfo inSchedInfo, String inSvcName, String inSvcKey, PolicyScope scope, String policyActionKey, PolicyAction action) {
        registerPolicyInfo(inSchedInfo, inSvcName, inSvcKey, scope, policyActionKey, action, null);
    }

    /**
     * Registers the scoped policy and then indexes the action; any exception is logged and not
     * rethrown, so a registry failure also skips indexing and the caller sees a normal return.
     */
    protected void registerPolicyInfo(ScheduledPolicyInfo inSchedInfo, String inSvcName, String inSvcKey, PolicyScope scope,
            String policyActionKey, PolicyAction action, List<String> appId) {
        try {
            // No existing policy name is passed here, unlike registerPolicyPerConsumer which
            // passes the per-app name from constructPolicyInfoName.
            this.registerPolicyInfo(inSchedInfo, this.getIPolicyInfo(inSchedInfo, inSvcName, inSvcKey, scope, policyActionKey, action, null, appId));
            // The index stores the raw policy's name, not the scoped wrapper's, which for SLA
            // policies is the policy action id.
            this.addPolicyActionToIndex(inSvcKey, action, inSchedInfo, inSvcName, policyActionKey, scope, inSchedInfo.getPolicyInfo().getName());
        } catch (Exception ex) {
            this.getLogger()
                .errorString(() -> "Exception while registering policy - " + action.getId() + ", for api Id - " + inSvcKey + " of consumer type - " + this.getType() +
                                   ". Message - " + ex.getMessage());
            this.getLogger().debugStackTrace(() -> "Exception while registering policy - " + action.getId() + ", for api Id - " + inSvcKey +
                                                   " of consumer type - " + this.getType() + ". Message - " + ex.getMessage(), ex);
        }

    }

    /**
     * Always registers the policy; a scheduled policy action is added as well only in the
     * service-scope aggregated-event case below.
     */
    protected void registerPolicyInfo(ScheduledPolicyInfo inSchedInfo, IPolicyInfo policyInfo) {
        this.getLogger().traceString(() -> "Registering policy info - " + policyInfo.getName() + ", for api Id - " + policyInfo.getApiId() + ", for api name - "
                + policyInfo.getName());
        // The registry comes from the shared utility, so every register instance writes to the
        // same registry.
        IPolicyActionRegistry registry = PolicyInfoRegisterUtil.getPolicyActionRegistry();
        registry.registerPolicy(policyInfo);
        // Service scoped aggregated events also need a scheduled policy action
        if (inSchedInfo.getPolicyInfo().getScope() == com.zallador.pg.pgmen.PolicyScope.Service && inSchedInfo.isAggregatedEvent()) {
            Schedule sched = inSchedInfo.getSchedule();
            registry.registerPolicyAction(policyInfo, sched, true);
        }

    }

    /**
     * Only for SLA policies: each application gets its own scoped policy named by
     * constructPolicyInfoName(apiId, actionId, appId), the same name registerAppForAPI and
     * unRegisterAppForAPI look up later; any other policy type is neither registered nor indexed.
     */
    protected void registerPolicyPerConsumer(ScheduledPolicyInfo inSchedInfo, String inSvcName, String inSvcKey, PolicyScope scope, String policyActionKey, PolicyAction policyAction, List<Application> applications) {
        this.getLogger().traceString(() -> "Register policy info for each consumer for API Id - " + inSvcKey + ", api name - " + inSvcName + ", policy action id - " + policyAction.getId());
        if (inSchedInfo.getPolicyInfo() instanceof SlaPolicyInfo) {
            // A failure for one application is logged inside the loop and the remaining
            // applications are still registered; an empty list registers nothing but the action is
            // still indexed.
            applications.forEach(app -> {
                try {
                    // Each call passes a single-element app list, so the shared raw SLA policy's
                    // consumer list is set to the current app before that app's policy is
                    // registered.
                    IPolicyInfo iPolicyInfo = this.getIPolicyInfo(inSchedInfo, inSvcName, inSvcKey, scope, policyActionKey, policyAction, PolicyInfoRegisterUtil.constructPolicyInfoName(inSvcKey, policyAction.getId(), app.getApplicationID()), Collections.singletonList(app.getApplicationID()));
                    this.registerPolicyInfo(inSchedInfo, iPolicyInfo);
                } catch (Exception ex) {
                    this.getLogger().errorString(() -> "Error while registering policy for APP id - " + app.getApplicationID() + ", for api -  " + inSvcName + "[" + inSvcKey + "], for scope - " + policyActionKey + ", policy action id - " + policyAction.getId() + ", consumer type - " + this.getType() + ". Message - " + ex.getMessage());
                    this.getLogger().debugStackTrace(() -> "Error while registering policy for APP id - " + app.getApplicationID() + ", for api -  " + inSvcName + "[" + inSvcKey + "], for scope - " + policyActionKey + ", policy action id - " + policyAction.getId() + ", consumer type - " + this.getType() + ". Message - " + ex.getMessage(), ex);
                }

            });
            // Indexed once after the loop, whether or not every per-app registration succeeded.
            this.addPolicyActionToIndex(inSvcKey, policyAction, inSchedInfo, inSvcName, policyActionKey, scope, inSchedInfo.getPolicyInfo().getName());
        } else {
            this.getLogger().infoString(() -> "Policy info is instance of monitor policy cannot add consumers list for policy action id - " + policyAction.getId() + ", for api id - " + inSvcKey + " of consumer type - " + this.getType());
        }

    }

    /**
     * Public so callers can index an action without registering it; throws
     * IllegalArgumentException for an empty API id or null action, but returns silently first if
     * this register has no consumer type.
     */
    public void addPolicyActionToIndex(String apiId, PolicyAction policyAction, ScheduledPolicyInfo inSchedInfo, String inSvcName, String policyActionKey, PolicyScope scope, String name) {
        if (null == this.type) {
            return;
        }
        if (CollectionUtils.eitherNullOrEmpty(apiId)) {
            throw new IllegalArgumentException("API Id is not valid");
        }
        if (null == policyAction) {
            throw new IllegalArgumentException("Policy action Id is not valid");
        }
        this.getLogger().traceString(() -> "Adding policy action - " + policyAction + " for api  -" + apiId + " to consumer type - " + this.type);
        // Creates an empty index for the consumer type on first use, so lookups below need no null
        // check on it.
        APIThrottlingPolicyActionIndex apiThrottlingPolicyActionIndex = this.getApiThrottlingPolicyActionIndex(
                this.type);
        PolicyInfoRegisterUtil.getCache().put(this.type, apiThrottlingPolicyActionIndex);
        // The metadata keeps the schedule info, scope, scope key, service id and name and the
        // action itself, which lets registerAppForAPI later rebuild per-app policies from the
        // index alone.
        PolicyInfoMetaData policyInfoMetaData = PolicyInfoMetaData.PolicyInfoMetaDataBuilder.aPolicyInfoMetaData()
                                                                     .withPolicyActionId(policyAction.getId())
                                                                     .withScope(scope)
                                                                     .withPolicyAction(policyAction)
                                                                     .withScheduleInfo(inSchedInfo)
                                                                     .withScopeKey(policyActionKey)
                                                                     .withServiceId(apiId)
                                                                     .withServiceName(inSvcName)
                                                                     .withName(name)
                                                                     .build();
        // A new per-action index is added to the list this returns, so it reaches the cache only
        // when that list is the one held by the API index.
        List<PolicyActionMetaDataIndex> policyActionsForAPIId = apiThrottlingPolicyActionIndex.getPolicyActionsForAPIId(
                apiId);
        PolicyActionMetaDataIndex policyActionMetaDataIndex = policyActionsForAPIId.stream()
                                                                                   .filter(x -> x.containsPolicyActionId(
                                                                                           policyAction.getId()))
                                                                                   .findFirst()
                                                                                   .orElse(null);
        // When no index holds this action id yet a new one is created; otherwise the existing
        // index is reused, keeping one index per action id.
        if(null == policyActionMetaDataIndex) {
            policyActionMetaDataIndex = new PolicyActionMetaDataIndex();
            policyActionsForAPIId.add(policyActionMetaDataIndex);
        }
        // The index maps each action id to a list of metadata entries, so one action can carry
        // several entries.
        policyActionMetaDataIndex.associatePolicyInfoPolicyAction(policyAction.getId(), policyInfoMetaData);
    }

    /**
     * computeIfAbsent stores a new empty index the first time a consumer type is seen and returns
     * the stored one afterwards.
     */
    private APIThrottlingPolicyActionIndex getApiThrottlingPolicyActionIndex(ConsumerType type) {
        return PolicyInfoRegisterUtil.getCache()
                .computeIfAbsent(type, k -> new APIThrottlingPolicyActionIndex());
    }

    /**
     * For every indexed entry of the API, finds the shared SLA policy named after the action id
     * and adds or removes appId in its consumer list; with add true the app is added, with add
     * false it is removed.
     */
    protected void updateConsumerListToExistingPolicy(String apiId, String appId, boolean add) {
        List<PolicyActionMetaDataIndex> policyActionMetaDataIndices = PolicyInfoRegisterUtil.getPolicyActions(
                this.getType(), apiId);
        // Nothing was indexed for this API under this consumer type, so no policy is touched.
        if (CollectionUtils.eitherNullOrEmpty(policyActionMetaDataIndices)) return;
        for (PolicyActionMetaDataIndex policyActionMetaDataIndex : policyActionMetaDataIndices) {
            Map<String, List<PolicyInfoMetaData>> policyActionInfoMetaDataMap = policyActionMetaDataIndex.getPolicyActionInfoMetaDataMap();
            if (!policyActionInfoMetaDataMap.isEmpty()) {
                for (Map.Entry<String, List<PolicyInfoMetaData>> entry : policyActionInfoMetaDataMap.entrySet()) {
                    List<PolicyInfoMetaData> policyInfoMetaDataList = entry.getValue();
                    if (CollectionUtils.neitherNullNorEmpty(policyInfoMetaDataList)) {
                        for (PolicyInfoMetaData policyInfoMetaData : policyInfoMetaDataList) {
                            try {
                                String scopeKey = policyInfoMetaData.getScopeKey()
                                                                    .equals(policyInfoMetaData.getServiceId()) ?
                                        policyInfoMetaData.getServiceId() :
                                        policyInfoMetaData.getScopeKey();
                                // Looked up by action id, the name getIPolicyInfo gives SLA
                                // policies; a policy cached under another type makes the cast
                                // fail, which the catch below logs.
                                ScopedEventPolicyInfo actualPolicyInfo = (ScopedEventPolicyInfo) PolicyInfoRegisterUtil.getRuntimePolicyCache()
                                                                                                                       .getPolicyInfo(
                                                                                                                               policyInfoMetaData.getPolicyActionId(),
                                                                                                                               PolicyType.SlaAlert,
                                                                                                                               scopeKey);
                                // A policy missing from the runtime cache is skipped without a
                                // log.
                                if (actualPolicyInfo != null) {
                                    if (actualPolicyInfo.getWrappedPolicyInfo() instanceof SlaPolicyInfo) {
                                        this.getLogger()
                                            .traceString(
                                                    () -> "Actual policy info name - " + actualPolicyInfo.getName() +
                                                          ", scope - " + actualPolicyInfo.getScopeKey());
                                        List<String>
                                                consumers =
                                                ((SlaPolicyInfo) actualPolicyInfo.getWrappedPolicyInfo()).getConsumers();
                                        // Adding checks for duplicates and removing an absent id
                                        // changes nothing: with consumers [a1, a2], adding a2
                                        // leaves [a1, a2], adding a3 gives [a1, a2, a3], removing
                                        // a4 leaves it unchanged.
                                        if(add && !consumers.contains(appId)) {
                                            // The consumer list is changed in place on the cached
                                            // policy object, so the change happens on every node
                                            // even though only the controlling node writes it back
                                            // below.
                                            consumers.add(appId);
                                        }
                                        if(!add) {
                                            consumers.remove(appId);
                                        }
                                        // Only the controlling node pushes the change to the shared caches
                                        if (PolicyInfoRegisterUtil.getBaseCacheManager()
                                                                  .isControllingNodeInCluster()) {
                                            PolicyInfoRegisterUtil.getRuntimePolicyCache()
                                                                  .updatePolicy(actualPolicyInfo);
                                            // The current interval's accumulator gets the same
                                            // consumer list so the change applies without waiting
                                            // for the next interval.
                                            updateAccumulatorWithConsumers(actualPolicyInfo, consumers);
                                        }
                                    } else {
                                        this.getLogger()
                                            .traceString(
                                                    () -> "Application id - " + appId +
                                                          " cannot be added for monitor policy for API id - " +
                                                          apiId + ", for policy action - " +
                                                          policyInfoMetaData.getPolicyActionId() +
                                                          ", for consumer type - " + this.getType());
                                    }
                                }
                            } catch (final Exception ex) {
                                this.getLogger()
                                    .errorString(
                                            () -> "Exception while updating policy - " +
                                                  policyInfoMetaData.getPolicyActionId() + ", for api Id - " + apiId +
                                                  ", for app id - " + appId + " of consumer type - " + this.getType() +
                                                  ". Message - " + ex.getMessage());
                                this.getLogger()
                                    .debugStackTrace(
                                            () -> "Exception while updating policy - " +
                                                  policyInfoMetaData.getPolicyActionId() + ", for api Id - " + apiId +
                                                  ", for app id - " + appId + " of consumer type - " + this.getType() +
                                                  ". Message - " + ex.getMessage(), ex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the action key from the policy and its scope key, finds the registered action and
     * its active accumulator entry for the current interval, replaces the application names and
     * writes the accumulator back.
     */
    private void updateAccumulatorWithConsumers(ScopedEventPolicyInfo actualPolicyInfo, List<String> consumers) {
        PolicyActionKey policyActionKey = new PolicyActionKey(actualPolicyInfo, actualPolicyInfo.getScopeKey());
        // The interval comes from the control cache, so the entry fetched below is the one for the
        // interval in progress.
        int currentInterval = PolicyInfoRegisterUtil.getBaseCacheManager().getControlCache().getCurrentInterval();
        com.zallador.pg.pgmen.policy.PolicyAction policyAction = PolicyInfoRegisterUtil.getBaseCacheManager()
                                                          .getIntervalNotificationCache()
                                                          .getRegisteredAction(policyActionKey);
        MacEntry macEntry = PolicyInfoRegisterUtil.getBaseCacheManager()
                                                  .getMetricAccumulatorCache()
                                                  .getActiveMacEntry(policyAction.getMacCacheKey(),
                                                                     policyAction,
                                                                     currentInterval);
        // With no active entry for this interval nothing is written; the policy's consumer list
        // was already updated by the caller.
        if(null != macEntry) {
            macEntry.getAccumulator().setApplicationNames(consumers);
            PolicyInfoRegisterUtil.getBaseCacheManager()
                                  .getMetricAccumulatorCache()
                                  .updateAccumulator(policyAction.getServiceName(),
                                                     macEntry.getMacMapHashkey(),
                                                     macEntry.getAccumulator());
        }
    }

    /**
     * Removes the per-app SLA policy for every indexed entry of the API by unregistering both the
     * policy and its action; unlike the add path there is no catch, so an exception stops the loop
     * and reaches the caller.
     */
    protected void unRegisterAppForAPI(String apiId, String appId) {
        List<PolicyActionMetaDataIndex> policyActionMetaDataIndices = PolicyInfoRegisterUtil.getPolicyActions(
                this.getType(), apiId);
        if (CollectionUtils.eitherNullOrEmpty(policyActionMetaDataIndices)) return;
        for (PolicyActionMetaDataIndex policyActionMetaDataIndex : policyActionMetaDataIndices) {
            Map<String, List<PolicyInfoMetaData>> policyActionInfoMetaDataMap = policyActionMetaDataIndex.getPolicyActionInfoMetaDataMap();
            if (!policyActionInfoMetaDataMap.isEmpty()) {
                for (Map.Entry<String, List<PolicyInfoMetaData>> entry : policyActionInfoMetaDataMap.entrySet()) {
                    List<PolicyInfoMetaData> policyInfoMetaDataList = entry.getValue();
                    if (CollectionUtils.neitherNullNorEmpty(policyInfoMetaDataList)) {
                        for (PolicyInfoMetaData policyInfoMetaData : policyInfoMetaDataList) {
                            String scopeKey = policyInfoMetaData.getScopeKey()
                                                                .equals(policyInfoMetaData.getServiceId()) ?
                                    policyInfoMetaData.getServiceId() :
                                    policyInfoMetaData.getScopeKey();
                            // The name is built exactly as registerPolicyPerConsumer built it, so
                            // this finds the policy registered for this app.
                            IPolicyInfo actualPolicyInfo = PolicyInfoRegisterUtil.getRuntimePolicyCache()
                                                                                 .getPolicyInfo(
                                                                                         PolicyInfoRegisterUtil.constructPolicyInfoName(apiId,
                                                                                                                                        policyInfoMetaData.getPolicyActionId(),
                                                                                                                                        appId),
                                                                                         PolicyType.SlaAlert, scopeKey);
                            PolicyInfoRegisterUtil.getPolicyActionRegistry()
                                                  .unregisterPolicy(actualPolicyInfo);
                            // The action is unregistered too, covering the scheduled action
                            // registerPolicyInfo adds for service-scoped aggregated events.
                            PolicyInfoRegisterUtil.getPolicyActionRegistry()
                                                  .unregisterPolicyAction(actualPolicyInfo, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a per-app SLA policy for each indexed entry of the API that does not have one for
     * this app yet; returns early when nothing is indexed or the application is unknown.
     */
    protected void registerAppForAPI(String apiId, String appId) {
        List<PolicyActionMetaDataIndex> policyActionMetaDataIndices = PolicyInfoRegisterUtil.getPolicyActions(
                this.getType(), apiId);
        if (CollectionUtils.eitherNullOrEmpty(policyActionMetaDataIndices)) return;
        // The application is fetched once and reused for every entry, since
        // registerPolicyPerConsumer needs the Application object, not just its id.
        Application app = PolicyInfoRegisterUtil.getApplicationManager().getApplication(appId);
        if(null == app) {
            this.getLogger()
                .errorString(
                        () -> "Application app id - " + appId + " not found to register as consumer for api Id - " +
                              apiId + " for consumer type - " + this.getType());
            return;
        }
        for (PolicyActionMetaDataIndex policyActionMetaDataIndex : policyActionMetaDataIndices) {
            Map<String, List<PolicyInfoMetaData>> policyActionInfoMetaDataMap = policyActionMetaDataIndex.getPolicyActionInfoMetaDataMap();
            if (!policyActionInfoMetaDataMap.isEmpty()) {
                for (Map.Entry<String, List<PolicyInfoMetaData>> entry : policyActionInfoMetaDataMap.entrySet()) {
                    List<PolicyInfoMetaData> policyInfoMetaDataList = entry.getValue();
                    if (CollectionUtils.neitherNullNorEmpty(policyInfoMetaDataList)) {
                        for (PolicyInfoMetaData policyInfoMetaData : policyInfoMetaDataList) {
                            String scopeKey = policyInfoMetaData.getScopeKey()
                                                                .equals(policyInfoMetaData.getServiceId()) ?
                                    policyInfoMetaData.getServiceId() :
                                    policyInfoMetaData.getScopeKey();
                            IPolicyInfo existingPolicyInfo = PolicyInfoRegisterUtil.getRuntimePolicyCache()
                                                                                   .getPolicyInfo(
                                                                                           PolicyInfoRegisterUtil.constructPolicyInfoName(
                                                                                                   apiId,
                                                                                                   policyInfoMetaData.getPolicyActionId(),
                                                                                                   appId),
                                                                                           PolicyType.SlaAlert,
                                                                                           scopeKey);
                            // No policy exists for this app, so it is registered from the stored
                            // metadata; registerPolicyPerConsumer also re-indexes the action,
                            // reusing the existing per-action index for that id.
                            if(null == existingPolicyInfo) {
                                registerPolicyPerConsumer(policyInfoMetaData.getScheduleInfo(),
                                                          policyInfoMetaData.getServiceName(),
                                                          policyInfoMetaData.getServiceId(),
                                                          policyInfoMetaData.getScope(),
                                                          policyInfoMetaData.getScopeKey(),
                                                          policyInfoMetaData.getPolicyAction(),
                                                          Collections.singletonList(
                                                                 app));
                            }else {
                                // An existing per-app policy is left as it is; both branches only
                                // log, so calling this twice for the same app registers nothing
                                // new.
                                this.getLogger().infoString(() -> "policy Name - " + existingPolicyInfo.getName());
                                this.getLogger()
                                    .infoString(
                                            () -> "Application id - " + appId +
                                                  " is already associated for apiId - " + apiId + " for policyaction - " +
                                                  policyInfoMetaData.getPolicyActionId() + ", for consumer type - " + this.getType());
                            }
                        }
                    }
                }
            }
        }
    }
}
