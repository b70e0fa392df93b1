package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.apigateway.runtime.provider.policy.SynapseDelegator;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.cache.APIGatewayCaches;
import com.zallador.pg.cache.APIThrottlingPolicyActionIndex;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.cache.CacheType;
import com.zallador.pg.cache.ICache;
import com.zallador.pg.cache.PolicyActionMetaDataIndex;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.PgMenPolicyMediator;
import com.zallador.pg.pgmen.BasePgMenFactory;
import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.RawEventPolicyInfo;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.policy.ConsumerType;
import com.zallador.pg.pgmen.policy.config.MonitorPolicyInfo;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.synapse.mediators.AbstractListMediator;

/**
 * Utility methods class for policy info registration.
 */

public final class PolicyInfoRegisterUtil {

    /**
     * Logs under PolicyInfoRegister's category, so messages from this helper and the registers
     * share one logger name.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(PolicyInfoRegister.class, ILoggerProvider.LoggingFacility.MEN);
    private static final ILogger logger = LOG_RES.logger();

    /**
     * Static helpers only; no instances.
     */
    private PolicyInfoRegisterUtil() {

    }

    /**
     * Method to get the appropriate PolicyInfoRegister implementation for the IPolicyInfo
     *
     * @param policyInfo Policy Info
     * @return {@link PolicyInfoRegister} Sub implementation
     */
    public static PolicyInfoRegister getPolicyInfoRegisterImpl(IPolicyInfo policyInfo) {
        // MonitorPolicyInfo is checked first and always maps to all consumers. Any other
        // RawEventPolicyInfo is cast to SlaPolicyInfo, so it must be one. Policy infos that are
        // not raw events always get the specific-consumer register.
        if (policyInfo instanceof RawEventPolicyInfo) {
            if (policyInfo instanceof MonitorPolicyInfo) {
                return new AllConsumerPolicyInfoImpl();
            } else {
                /**
                 * consumers can be one of All Application, Each registered, Each Un-registered, etc..
                 * If consumers list is empty then treat it as Specific Consumer
                 */
                final SlaPolicyInfo slaPolicyInfo = (SlaPolicyInfo) policyInfo;
                // getConsumers() must be non-null. Only the first entry selects the type; later
                // entries are ignored for this choice.
                if (!slaPolicyInfo.getConsumers().isEmpty()) {
                    final ConsumerType consumerType =
                            ConsumerType.getConsumerFromString(slaPolicyInfo.getConsumers().get(0));
                    return getPolicyInfoRegister(consumerType);
                }
                return getPolicyInfoRegister(ConsumerType.SPECIFIC_CONSUMER);
            }
        } else {
            return new SpecificConsumerPolicyInfoImpl();
        }
    }

    /**
     * Method to get the appropriate PolicyInfoRegister implementation for given ConsumerType
     *
     * @param consumerType {@link ConsumerType}
     * @return PolicyInfo Register implementation
     */
    public static PolicyInfoRegister getPolicyInfoRegister(ConsumerType consumerType) {
        // Returns a new instance on every call. A null or unlisted type falls through to the
        // specific-consumer register.
        if (consumerType == ConsumerType.ALL_REGISTERED_CONSUMER) {
            return new AllRegisteredConsumerPolicyInfoImpl();
        } else if (consumerType == ConsumerType.ALL_UN_REGISTERED_CONSUMER) {
            return new AllUnRegisteredConsumerPolicyInfoImpl();
        } else if (consumerType == ConsumerType.EACH_CONSUMER) {
            return new EachConsumerPolicyInfoImpl();
        } else if (consumerType == ConsumerType.EACH_REGISTERED_CONSUMER) {
            return new EachRegisteredConsumerPolicyInfoImpl();
        } else if (consumerType == ConsumerType.EACH_UN_REGISTERED_CONSUMER) {
            return new EachUnRegisteredConsumerPolicyInfoImpl();
        } else if (consumerType == ConsumerType.ALL_CONSUMER) {
            return new AllConsumerPolicyInfoImpl();
        } else {
            return new SpecificConsumerPolicyInfoImpl();
        }
    }

    /**
     * Retrieves the mediator for the given template name and delegator
     *
     * @param delegator   delegator
     * @param templateKey template name
     * @return returns pg men policy mediator
     */
    public static PgMenPolicyMediator getMediator(SynapseDelegator delegator, String templateKey) {
        // For the throttle template, the delegator holds a list mediator whose first child is the
        // pg men mediator. Every other template yields the pg men mediator directly.
        if ("throttle".equals(templateKey)) {
            final AbstractListMediator listMediator = (AbstractListMediator) delegator.getMediator();
            return (PgMenPolicyMediator) listMediator.getChild(0);

        }
        return (PgMenPolicyMediator) delegator.getMediator();
    }

    /**
     * Method to get the key to retrieve PolicyAction from cache
     *
     * @param service     {@link Service}
     * @param resourceID  Resource Id
     * @param policyScope {@link PolicyScope}
     * @return returns cache key to retrieve policy action
     */
    public static String getKeyForPolicyAction(final Service service,
                                               final String resourceID, final PolicyScope policyScope) {
        // Key shapes for api "a1" and resource "r1": GLOBAL gives "global_a1_r1", METHOD and
        // OPERATION give "a1_r1", RESOURCE gives "a1_" plus the path taken from the scope key,
        // SERVICE gives "a1". A null or unlisted scope gives null. The prefix keeps global keys
        // apart from method keys for the same id.
        String returnString = null;
        if (policyScope != null) {
            switch (policyScope) {
                case GLOBAL:
                    returnString = "global_" + service.getApiId() + "_" + resourceID;
                    break;
                case METHOD:
                    returnString = service.getApiId() + "_" + resourceID;
                    break;
                case OPERATION:
                    returnString = service.getApiId() + "_" + resourceID;
                    break;
                case RESOURCE:
                    final String resourcePath = BaseConfigManager.getResourceFromScopeKey(resourceID);
                    returnString = service.getApiId() + "_" + resourcePath;
                    break;
                case SERVICE:
                    returnString = service.getApiId();
                    break;
                default:
                    break;
            }
        }
        return returnString;
    }

    /**
     * Get pgm mediator for the policy template
     *
     * @param policyActionId policy action identifier
     * @return returns pg men policy mediator
     */
    public static PgMenPolicyMediator getPgMenPolicyMediator(String policyActionId) {
        final RuntimePolicyAction runtimePolicyAction = (RuntimePolicyAction) getRuntimePolicyManager()
                .getRuntimePolicyAction(policyActionId);
        // Returns null when no runtime action is known for the id, so callers must handle null.
        if (runtimePolicyAction == null) {
            return null;
        }
        logger.debugString(() -> "Runtime policy action is not null for policy action id - " + policyActionId);
        final String templateKey = runtimePolicyAction.getPolicyTemplateKey();
        // The delegate must be a SynapseDelegator or the cast fails.
        final SynapseDelegator delegator =
                (SynapseDelegator) runtimePolicyAction.getDelegate();
        logger.traceString(() -> "handleDeploy() SynapseDelegator: " + delegator);
        return PolicyInfoRegisterUtil.getMediator(delegator, templateKey);
    }

    static IRuntimePolicyManager getRuntimePolicyManager() {
        return (IRuntimePolicyManager) ConfigProvider.getInstance().getBeanProvider()
                .getBean("runtimePolicyManager");
    }

    /**
     * Get unregistered application ids
     *
     * @param inSvcKey api key
     * @return returns list of application ids not registered for the api
     */
    public static List<String> getUnRegisteredApplication(String inSvcKey) {
        logger.traceString(() -> "Getting unregistered applications for api Id - " + inSvcKey);
        final List<Application> unRegisteredApplications = getApplicationManager()
                .getUnRegisteredApplications(inSvcKey);
        // Null and empty both give an immutable empty list, so callers must not add to the result.
        if (unRegisteredApplications != null && !unRegisteredApplications.isEmpty()) {
            return unRegisteredApplications.stream().map(Application::getApplicationID).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Get registered application ids
     *
     * @param inSvcKey api key
     * @return returns registered application id list for the api
     */
    public static List<String> getRegisteredApplication(String inSvcKey) {
        logger.traceString(() -> "Getting Registered applications for api Id - " + inSvcKey);
        final List<Application> registeredApplications = getApplicationManager().getRegisteredApplications(inSvcKey);
        // Null and empty both give an immutable empty list, so callers must not add to the result.
        if (registeredApplications != null && !registeredApplications.isEmpty()) {
            return registeredApplications.stream().map(Application::getApplicationID).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Get IApplicationManager
     * @return returns {@link IApplicationManager}
     */
    public static IApplicationManager getApplicationManager() {
        // The bean is looked up on every call and is not held here.
        return (IApplicationManager) ConfigProvider.getInstance().getBeanProvider()
                .getBean("applicationManager");
    }

    /**
     * Get IAPIManager
     *
     * @return returns {@link IAPIManager}
     */
    public static IAPIManager getAPIManager() {
        return (IAPIManager) ConfigProvider.getInstance().getBeanProvider()
                .getBean("apiManager");
    }

    /**
     * Get list of PolicyAction for the given ConsumerType and API Id.
     * Fetch the data from the cache
     *
     * @param type  {@link ConsumerType}
     * @param apiId API ID
     * @return returns list of policy action meta data index
     */
    public static List<PolicyActionMetaDataIndex> getPolicyActions(ConsumerType type, String apiId) {
        // The null type check comes first, so a null type returns empty even when the api id is
        // invalid.
        if (type == null) {
            return Collections.emptyList();
        }
        // An api id rejected by eitherNullOrEmpty is treated as a caller error, not as "no
        // actions".
        if (CollectionUtils.eitherNullOrEmpty(apiId)) {
            throw new IllegalArgumentException("API Id is not valid");
        }
        logger.traceString(() -> "Getting list of policy actions for api Id - " + apiId
                + " mapped to consumer type - " + type);
        // The cache is keyed by consumer type alone. A missing entry means no API has actions for
        // that type.
        final APIThrottlingPolicyActionIndex apiThrottlingPolicyActionIndex = getCache().get(type);
        if (apiThrottlingPolicyActionIndex == null) {
            logger.debugString(() -> "API id - " + apiId + " doesnt have any policy action mapped to consumer type - "
                    + type);
            return Collections.emptyList();
        }
        return apiThrottlingPolicyActionIndex.getPolicyActionsForAPIId(apiId);
    }

    /**
     * Get BaseCacheManager
     *
     * @return returns base cache manager
     */
    public static BaseCacheManager getBaseCacheManager() {
        return BaseCacheManager.inst();
    }

    /**
     * Construct policy info name for counter name for the API, Policy Action and Application
     *
     * @param inSvcKey      api id
     * @param name          policy info name or policy action name
     * @param applicationID application id
     * @return returns policy action name
     */
    public static String constructPolicyInfoName(String inSvcKey, String name, String applicationID) {
        // For name "p", api "a1" and application "app1", the result is "p_a1_app1".
        // SpecificConsumerPolicyInfoImpl builds the same shape inline, so both must change
        // together.
        return name + "_" + inSvcKey + "_" + applicationID;
    }

    /**
     * Get cache for the class {@link ConsumerType} and {@link APIThrottlingPolicyActionIndex}
     * @return returns consumer type policy action cache
     */
    public static ICache<ConsumerType, APIThrottlingPolicyActionIndex> getCache() {
        return CacheManager.getCache(CacheType.CONSUMER_TYPE_API_POLICY_ACTION,
                APIGatewayCaches.ConsumerTypeAPIPolicyActionCache.class);
    }

    /**
     * Get Policy Action Registry
     * @return returns policy action registry
     */
    public static IPolicyActionRegistry getPolicyActionRegistry() {
        return BasePgMenFactory.getRegistry();
    }

    /**
     * Get RuntimePolicyCache
     * @return returns runtime policy cache
     */
    public static RuntimePolicyCache getRuntimePolicyCache() {
        return getBaseCacheManager().getControlCache();
    }

    /**
     * Remove association for the application to API Id and perform the required action per the list of consumers
     *
     * @param applicationID application ID
     * @param consumedAPIs  list of apis
     * @param consumerType  {@link ConsumerType}
     */
    public static void removeAssociation(String applicationID, Collection<String> consumedAPIs,
                                         ConsumerType consumerType) {
        // One register is built and reused for every API. A failure on one API is logged and
        // skipped, so the rest are still processed and nothing propagates to the caller.
        final PolicyInfoRegister policyInfoRegister = PolicyInfoRegisterUtil.getPolicyInfoRegister(consumerType);
        consumedAPIs.forEach(apiId -> {
            try {
                policyInfoRegister.removeApp(apiId, applicationID);
            } catch (final Exception ex) {
                logger.errorString(() -> "error while removing app - " + applicationID + " to api Id - "
                        + apiId + " for consumer type - " + consumerType + ". Message - "
                        + ex.getMessage());
                logger.debugStackTrace(() -> "error while removing app - " + applicationID + " to api Id - "
                        + apiId + " for consumer type - " + consumerType + ". Message - "
                        + ex.getMessage(), ex);
            }
        });
    }

    /**
     * Association for the application to API Id and
     * perform the required action per the list of consumers
     *
     * @param applicationID application ID
     * @param consumedAPIs  list of apis
     * @param consumerType  {@link ConsumerType}
     */
    public static void addAssociation(String applicationID, Collection<String> consumedAPIs,
                                      ConsumerType consumerType) {
        // One register serves all APIs. Per-API failures are logged and skipped, so one bad API
        // never stops the others and the caller never sees the exception.
        final PolicyInfoRegister policyInfoRegister = PolicyInfoRegisterUtil.getPolicyInfoRegister(consumerType);
        consumedAPIs.forEach(apiId -> {
            try {
                policyInfoRegister.addApp(apiId, applicationID);
            } catch (final Exception ex) {
                logger.errorString(() -> "error while adding app - " + applicationID + " to api Id - "
                        + apiId + " for consumer type - " + consumerType + ". Message - "
                        + ex.getMessage());
                logger.debugStackTrace(() -> "error while adding app - " + applicationID + " to api Id - "
                        + apiId + " for consumer type - " + consumerType + ". Message - "
                        + ex.getMessage(), ex);
            }
        });
    }

    /**
     * Remove policy actions from cache for the API
     *
     * @param apiId          API ID
     * @param policyActionId policy action id
     */
    public static void removeFromCache(String apiId, String policyActionId) {
        // Removal is attempted for every consumer type, so the caller need not know which type the
        // action was registered under. Each type fails independently and the loop continues.
        for (final ConsumerType type : ConsumerType.values()) {
            try {
                final PolicyInfoRegister policyInfoRegister = PolicyInfoRegisterUtil
                        .getPolicyInfoRegister(type);
                policyInfoRegister.removePolicyFromCache(apiId, policyActionId);
            } catch (final Exception ex) {
                logger.errorString(() -> "Exception while removing policy from cache, policy - "
                        + policyActionId + ", for api Id - " + apiId
                        + " of consumer type - " + type + ". Message - " + ex.getMessage());
                logger.debugStackTrace(() -> "Exception while removing policy from cache, policy - "
                        + policyActionId + ", for api Id - " + apiId
                        + " of consumer type - " + type + ". Message - " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Get default application
     * @return returns default application
     */
    public static Application getDefaultApplication() {
        // Builds a new instance on each call, with id and name both "sys:defaultApplication".
        final Application app = new Application();
        app.setApplicationID("sys:defaultApplication");
        app.setName("sys:defaultApplication");
        return app;
    }
}
