package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.cache.APIGatewayCaches;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.cache.CacheType;
import com.zallador.pg.cache.ICacheList;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.policy.IPolicyActionListeners;

import java.util.List;

/**
 * Watches for policy action changes in throttling policy
 *
 */
public class ThrottleListener implements IPolicyActionListeners {

    public static final String BEAN_NAME = "throttleListener";
    /**
     * Template key of throttling policy actions; matched ignoring case, so "Throttle" also counts.
     */
    public static final String API_THROTTLING = "throttle";

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            ThrottleListener.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    protected static final PGLogger logger = LOG_RES.logger();

    /**
     * it will execute when throttle policy is created
     *
     * @param obj
     */
    @Override
    public void onCreate(PolicyAction obj) {

    }

    /**
     * it will execute when throttle is deleted
     *
     * @param pa
     */
    @Override
    public void onDelete(PolicyAction pa) {

        // Null actions and other templates are skipped. Delete and update both work on the
        // THROTTLING_POLICIES list cache.
        if (isThrottlePolicyAction(pa)) {
            logger.trace("0002.8888", "Running Throttle delete for " +
                    " policy action - " + pa.getTemplateKey() + ", id - " + pa.getId());
            ICacheList<String, String> cache = CacheManager.getCacheList(CacheType.THROTTLING_POLICIES,
                    (APIGatewayCaches.ListPolicyActionCache.class));
            // Delete passes an extra false argument to updateLMTCache, which the update path does
            // not pass.
            PolicyListenerUtil.updateLMTCache(pa, cache, false);
        }
    }

    /**
     * it will execute when throttle is updated
     *
     * @param pa
     * @param oldObj
     */
    @Override
    public void onUpdate(PolicyAction pa, PolicyAction oldObj) {

        // Here the new action is checked and handed on; oldObj is not used.
        if (isThrottlePolicyAction(pa)) {
            logger.trace("0002.8888", "Running Loginvocation update for " +
                    " policy action - " + pa.getTemplateKey() + ", id - " + pa.getId());
            ICacheList<String, String> cache = CacheManager.getCacheList(CacheType.THROTTLING_POLICIES,
                    (APIGatewayCaches.ListPolicyActionCache.class));
            PolicyListenerUtil.updateLMTCache(pa, cache);
        }
    }

    /**
     * It will called when throttling policy is loaded
     *
     * @param obj
     */
    @Override
    public void onLoad(PolicyAction obj) {

    }

    /**
     * it will execute when engage policyAction is triggered
     *
     * @param policyAction
     * @param apis
     * @throws Exception
     */
    public void engagePolicyActions(PolicyAction policyAction, List<GatewayAPI> apis) throws Exception {

        // A null list does nothing; an empty list is still passed to PolicyListenerUtil.
        if (isThrottlePolicyAction(policyAction) && apis != null) {
            ICacheList<String, String> cache = CacheManager.getCacheList(CacheType.THROTTLING_POLICIES,
                    (APIGatewayCaches.ListPolicyActionCache.class));
            PolicyListenerUtil.engageLMTPolicyActions(policyAction, apis, cache);
        }
    }

    /**
     * it will execute when disengage policyAction is triggered
     *
     * @param policyAction
     * @param apis
     * @throws Exception
     */
    public void disEngagePolicyActions(PolicyAction policyAction, List<GatewayAPI> apis) throws Exception {

        // Same guard as engage: null actions, other templates and a null list are skipped.
        if (isThrottlePolicyAction(policyAction) && apis != null) {
            ICacheList<String, String> cache = CacheManager.getCacheList(CacheType.THROTTLING_POLICIES,
                    (APIGatewayCaches.ListPolicyActionCache.class));
            PolicyListenerUtil.disEngageLMTPolicyActions(policyAction, apis, cache);
        }
    }

    /**
     * Checks whether this is a Throttle policy
     *
     * @param policyAction Policy action
     * @return true or false
     */
    private static boolean isThrottlePolicyAction(PolicyAction policyAction) {
        boolean isThrottle = false;
        if (policyAction != null) {
            // Null template key gives false, since equalsIgnoreCase returns false for null.
            isThrottle = API_THROTTLING.equalsIgnoreCase(policyAction.getTemplateKey());
        }
        return isThrottle;
    }
}
