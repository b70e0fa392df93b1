/*
 * Removes every entry of the cluster's mediator result cache that belongs to an API when that
 * API's service is undeployed, and does nothing on deploy. On each call it looks up the cluster
 * manager bean, searches the cache with a search attribute matched against the API id, and removes
 * each hit by key.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;

import net.sf.ehcache.Cache;
import net.sf.ehcache.search.Query;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;

/**
 * Clears the service result cache entries of an API when it is undeployed.
 */
public class SRCDeploymentHandler implements IDeploymentHandler<Service> {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            SRCDeploymentHandler.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
    protected static final PGLogger logger = LOG_RES.logger();
    /**
     * Name of the cache search attribute that is compared with the API id; the cache must define a
     * search attribute by this name for the query to be built.
     */
    public static final String vsName = "virtualServiceName";

    @Override
    public boolean handleDeploy(Service service) {

        // There is no deploy-time work; the handler always reports false.
        return false;
    }

    @Override
    public void handleUndeploy(Service service, boolean shuttingDown) {

        // A null service is ignored, so no beans are looked up and nothing is logged.
        if (service != null) {        
            Clusterable clusterMgr =  (Clusterable) BeanConfigUtil.getInstance().getBean("clusterManager");
            Cache resultCache = clusterMgr.getDefaultCacheManager().getCache("MediatorServicesResultsCache");

            Query q = resultCache.createQuery().includeValues().includeKeys()
                        .addCriteria(resultCache.getSearchAttribute(vsName).eq(service.getApiId())).end();
            Results results = q.execute();    
            if (results.size() > 0) {                
                for (Result result : results.all()) {
                    resultCache.remove(result.getKey());                                         
                } 
            }
            logger.trace("0002.8888", "Service Result cache reset has been completed successfully for apiId " + service.getApiId() + " on undeploy of API");
        }
    }
}
