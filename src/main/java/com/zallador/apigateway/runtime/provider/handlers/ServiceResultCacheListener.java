/*
 * Clears cached mediator results for every API that references a service result cache policy
 * action when that action is deleted or updated; create, load, engage and disengage do nothing.
 * Each handler first checks the action's template key. It then gets the cluster cache and the
 * API-policy association store from the bean registry and reads the list of API ids indexed under
 * the action's id. For each id it searches the cache by the virtual service name attribute and
 * removes the matching keys. Nothing is cleared when the store has no index for the action id.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.policy.IPolicyActionListeners;
import com.zallador.pg.scope.PolicyAPIIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.search.Query;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;

/**
 * Clears the service result cache entries of the referenced APIs when a
 * service result cache policy action is updated or deleted.
 */
public class ServiceResultCacheListener implements IPolicyActionListeners {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            ServiceResultCacheListener.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
    protected static final PGLogger logger = LOG_RES.logger();
    public static final String vsName = "virtualServiceName";
    public static final String BEAN_NAME = "serviceResultCacheListener";
    /**
     * Template key that marks an action as a service result cache action; it is compared
     * case-sensitively.
     */
    private static final String STR_SRC_INVOCATION = "serviceResultCache";

    @Override
    public void onCreate(PolicyAction obj) {

    }

    @Override
    public void onDelete(PolicyAction policyAction) {

        if (isSRCPolicyAction(policyAction)) {
            Clusterable clusterMgr = (Clusterable) BeanConfigUtil.getInstance().getBean("clusterManager");
            Cache resultCache = clusterMgr.getDefaultCacheManager().getCache("MediatorServicesResultsCache");
            IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore) BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
            // The index maps a policy action id to the ids of the APIs that reference it; a null
            // index means no references are known, and the cache is left alone.
            PolicyAPIIndex policyAPIIndex = store.getPolicyAPIIndex(policyAction.getId());
            if (policyAPIIndex != null) {
                List<String> apiIDs = policyAPIIndex.getReferences();
                for (String apiID : apiIDs) {
                    Query q = resultCache.createQuery().includeValues().includeKeys()
                            .addCriteria(resultCache.getSearchAttribute(vsName).eq(apiID)).end();
                    Results results = q.execute();
                    // Logging happens only when at least one entry was removed for this API, so
                    // ids with no cached results leave no trace.
                    if (results.size() > 0) {
                        for (Result result : results.all()) {
                            resultCache.remove(result.getKey());
                        }
                        logger.trace("0002.8888", "Service Result cache reset has completed successfully for apiId " + apiID + "on deletion of the SRC policy ");
                    }
                }
            }
        }
    }

    @Override
    public void onUpdate(PolicyAction newObj, PolicyAction oldObj) {

        // The old action decides both the type check and the index lookup. An update that changes
        // the template key away from the cache type still clears results, while one that changes
        // it to the cache type does not.
        if (isSRCPolicyAction(oldObj)) {
            Clusterable clusterMgr = (Clusterable) BeanConfigUtil.getInstance().getBean("clusterManager");
            Cache resultCache = clusterMgr.getDefaultCacheManager().getCache("MediatorServicesResultsCache");
            IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore) BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
            PolicyAPIIndex policyAPIIndex = store.getPolicyAPIIndex(oldObj.getId());
            if (policyAPIIndex != null) {
                List<String> apiIDs = policyAPIIndex.getReferences();
                for (String apiID : apiIDs) {
                    Query q = resultCache.createQuery().includeValues().includeKeys()
                            .addCriteria(resultCache.getSearchAttribute(vsName).eq(apiID)).end();
                    Results results = q.execute();
                    if (results.size() > 0) {
                        for (Result result : results.all()) {
                            resultCache.remove(result.getKey());
                        }
                        logger.trace("0002.8888", "Service Result cache reset has completed successfully for apiId " + apiID + "on updation of the SRC policy ");
                    }
                }
            }
        }
    }

    @Override
    public void onLoad(PolicyAction obj) {

    }

    public void disEngagePolicyActions(PolicyAction policyAction, List<GatewayAPI> apis) throws Exception {

    }

    public void engagePolicyActions(PolicyAction policyAction, List<GatewayAPI> apis) throws Exception {

    }

    private boolean isSRCPolicyAction(PolicyAction policyAction) {
        boolean isLogInvocation = false;
        if (policyAction != null) {
            // A null action or a null template key yields false; calling equals on the constant
            // avoids a null dereference.
            isLogInvocation = STR_SRC_INVOCATION.equals(policyAction.getTemplateKey());
        }
        return isLogInvocation;
    }

}
