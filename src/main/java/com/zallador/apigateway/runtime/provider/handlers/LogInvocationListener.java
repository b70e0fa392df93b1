/*
 * Keeps the API log invocation policy cache in line with log invocation policy actions. Each
 * callback first checks that the action's template key equals "loginvocation", ignoring case. It
 * then fetches the API_LOG_INVOCATION_POLICIES cache list from CacheManager and hands the work to
 * PolicyListenerUtil, for updates, deletes, and engaging or disengaging a list of APIs. Deleting
 * the system policy's GlobalLogInvocationPolicyAction is refused with a logged error and a
 * RuntimeException. Create and load do nothing.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.cache.APIGatewayCaches;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.cache.CacheType;
import com.zallador.pg.cache.ICacheList;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.policy.IPolicyActionListeners;
import com.zallador.pg.policy.PolicyUtil;
import com.webmethods.sc.LocalizedMessage;

import java.util.List;

/**
 * IPolicyActionListener for Log Invocation policy.
 * Keeps the log invocation policy action cache up to date.
 */
public class LogInvocationListener implements IPolicyActionListeners {

    /**
     * Name under which this listener is registered as a bean.
     */
    public static final String BEAN_NAME = "logInvocationListener";

    private static final String STR_LOG_INVOCATION = "loginvocation";
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            LogInvocationListener.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    /**
     * Shared logger taken from the class's logging resources.
     */
    protected static final PGLogger logger = LOG_RES.logger();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(PolicyAction obj) {
        // NO-OP
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelete(PolicyAction pa) {
        // Actions of other templates pass through with no cache change.
        if (isLogInvocationPolicyAction(pa)) {
            logger.trace(
                    "0002.8888",
                    new Object[] { "Running Loginvocation delete for  policy action - "
                            + pa.getTemplateKey() + ", id - " + pa.getId() });
            
            ICacheList<String, String> cache = CacheManager.getCacheList(
                    CacheType.API_LOG_INVOCATION_POLICIES,
                    APIGatewayCaches.ListPolicyActionCache.class);
            Policy parentPolicy = PolicyUtil.getParentPolicy(pa);
            // The block applies only when the parent is a system policy and the ID is exactly
            // GlobalLogInvocationPolicyAction. Other log invocation actions under a system policy
            // can still be deleted.
            if(parentPolicy.isSystemPolicy() && "GlobalLogInvocationPolicyAction".equals(pa.getId())) {
                LocalizedMessage msg = LOG_RES.newMessage("0002.0082");
                LOG_RES.logger().errorString(msg);
                // Throwing here skips the cache update below, so the cache keeps the entry and the
                // caller sees the delete fail.
                throw new RuntimeException(msg.getMessage());
            }
            // Deletion uses the three-argument form with false, while onUpdate below uses the
            // two-argument form.
            PolicyListenerUtil.updateLMTCache(pa, cache, false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpdate(PolicyAction pa, PolicyAction oldObj) {
        if (isLogInvocationPolicyAction(pa)) {
            logger.trace(
                    "0002.8888",
                    new Object[] { "Running Loginvocation update for  policy action - "
                            + pa.getTemplateKey() + ", id - " + pa.getId() });
            
            ICacheList<String, String> cache = CacheManager.getCacheList(
                    CacheType.API_LOG_INVOCATION_POLICIES,
                    APIGatewayCaches.ListPolicyActionCache.class);
            PolicyListenerUtil.updateLMTCache(pa, cache);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoad(PolicyAction obj) {
        // NO-OP
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void engagePolicyActions(PolicyAction policyAction,
            List<GatewayAPI> apis) throws Exception {
        // A non-log-invocation action or a null API list leaves the cache unchanged. An empty list
        // is still passed on.
        if (!isLogInvocationPolicyAction(policyAction) || apis == null) {
            return;
        }

        ICacheList<String, String> cache = CacheManager.getCacheList(
                CacheType.API_LOG_INVOCATION_POLICIES,
                APIGatewayCaches.ListPolicyActionCache.class);
        PolicyListenerUtil.engageLMTPolicyActions(policyAction, apis, cache);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disEngagePolicyActions(PolicyAction policyAction,
            List<GatewayAPI> apis) throws Exception {
        // Same guard as engage, so disengaging never touches the cache for other templates.
        if (!isLogInvocationPolicyAction(policyAction) || apis == null) {
            return;
        }

        ICacheList<String, String> cache = CacheManager.getCacheList(
                CacheType.API_LOG_INVOCATION_POLICIES,
                APIGatewayCaches.ListPolicyActionCache.class);
        PolicyListenerUtil.disEngageLMTPolicyActions(policyAction, apis, cache);

    }

    /**
     * Returns false for a null action. equalsIgnoreCase returns false for a null key. For example,
     * "LogInvocation" matches while "loginvocation2" does not.
     */
    private boolean isLogInvocationPolicyAction(PolicyAction policyAction) {
        boolean isLogInvocation = false;

        if (policyAction != null) {
            // Ignore case while comparing
            isLogInvocation = LogInvocationListener.STR_LOG_INVOCATION
                    .equalsIgnoreCase(policyAction.getTemplateKey());
        }

        return isLogInvocation;
    }
}
