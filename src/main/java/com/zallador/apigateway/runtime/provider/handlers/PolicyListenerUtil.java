/*
 * Static helpers that keep a cache listing policy action ids per scope or holder identifier in
 * step with a changed policy action. updateLMTCache scans every scope key of the cache and
 * refreshes or drops the action's id only where it is already listed. engageLMTPolicyActions and
 * disEngageLMTPolicyActions instead ask the association store bean for the policy holders tied to
 * the action within each given API. They then add or remove the id under each holder's identifier.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.cache.ICacheList;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.service.IAPIPolicyAssociationStore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PolicyListenerUtil {
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            PolicyListenerUtil.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    protected static final PGLogger logger = LOG_RES.logger();


    /**
     * Scopes that do not already list the action's id are left untouched, so this never introduces
     * the id to a new scope. For a matching scope, the id is removed and, when add is true, added
     * back. Example: scope "s1" listing [a, b] with action id b ends listing b again when add is
     * true, and [a] when add is false.
     */
    public static void  updateLMTCache(PolicyAction pa, ICacheList<String, String> cache, boolean add) {
        // Finding each scope ,
        Set<String> keySet = new HashSet<>(cache.keySet());
        String policyActionId = pa.getId();
        int scopeSize = keySet.size();
        logger.traceString(()->"Policy action - "+policyActionId+" will be updated for "+scopeSize+" number of scopes ");

        for (String scopes : keySet) {
            List<String> policyActionIDs = cache.get(scopes);
            logger.traceString(()->"Updating LMT policy action for scope - "+scopes);
            for (String paId : policyActionIDs) {
                // Only the first matching entry in a scope is handled. Each branch then breaks, so
                // the list is not iterated further after the cache has been changed.
                if (paId.equals(policyActionId)) {
                    logger.traceString(()->"Matching LMT policy action "+policyActionId+" found for scope - "+scopes);
                    cache.removeValue(scopes, paId);
                    if (add) {
                        cache.add(scopes, pa.getId());
                        logger.traceString(()->"Updated LMT policy action - "+policyActionId+" for scope - "+scopes);
                        break;
                    }
                    logger.traceString(()->"Removed LMT policy action - "+policyActionId+" for scope - "+scopes);

                    // In this case we are just removing the policies , Add will be ignore.
                    break;
                }
            }

        }
        logger.traceString(()->"Policy Action - "+policyActionId+" Updated for "+scopeSize+" number of scopes");
    }

    /**
     * Same as the three-argument form with add set to true, which refreshes the id in scopes that
     * already list it.
     */
    public static void updateLMTCache(PolicyAction pa, ICacheList<String, String> cache) {
        updateLMTCache(pa, cache,true);
    }

    /**
     * For each API, fetches from the association store the policy holders linked to this action.
     * It then makes sure the action id is listed under each holder's identifier. Unlike
     * updateLMTCache, this adds the id even where it was absent.
     */
    public static void engageLMTPolicyActions(PolicyAction policyAction, List<GatewayAPI> apis, ICacheList<String, String> cache) {
        IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore)BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
        apis.stream().forEach(api -> {
            logger.trace("0002.8888", new Object[]{"Running Log invocation engage for  api - "+api.getApiName()+
                    "policy action - "+policyAction.getTemplateKey()+", id - " +policyAction.getId()});
            List<IPolicyHolder> treeForPolicyAction = store.getTreeForPolicyAction(policyAction.getId(), api.getId());
            for(IPolicyHolder holder: treeForPolicyAction){
                // Removing before adding means an identifier that already listed the id is not
                // given a second copy by this call. The returned flag only chooses the log
                // message.
                boolean policyActionRemoved = cache.removeValue(holder.getIdentifier(), policyAction.getId());
                if(policyActionRemoved){
                    LOG_RES.logger().debugString("Policy Action "+policyAction.getId()+" removed for - "+holder.getIdentifier());
                }
                else{
                    LOG_RES.logger().debugString("Policy Action "+policyAction.getId()+" Not associated for - "+holder.getIdentifier());
                }
                cache.add(holder.getIdentifier(), policyAction.getId());
            }
        });
    }

    /**
     * Mirror of engageLMTPolicyActions. It removes the action id from every holder identifier
     * linked to the action in the given APIs and adds nothing back.
     */
    public static void disEngageLMTPolicyActions(PolicyAction policyAction, List<GatewayAPI> apis, ICacheList<String, String> cache){
        IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore) BeanConfigUtil.getInstance()
                .getBean("apiPolicyAssociationStore");
        apis.stream().forEach(api->{
            logger.trace("0002.8888", new Object[]{"Running Log invocation disengage for  api - "+api.getApiName()+
                    "policy action - "+policyAction.getTemplateKey()+", id - " +policyAction.getId()});
            List<IPolicyHolder> treeForPolicyAction = store.getTreeForPolicyAction(policyAction.getId(),
                    api.getId());
            for(IPolicyHolder holder: treeForPolicyAction) {
                cache.removeValue(holder.getIdentifier(), policyAction.getId());
            }
        });
    }
}
