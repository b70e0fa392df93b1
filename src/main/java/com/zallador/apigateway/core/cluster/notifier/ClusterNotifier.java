package com.zallador.apigateway.core.cluster.notifier;

import com.zallador.apigateway.core.cluster.ICluster;
import com.zallador.apigateway.core.cluster.IClusterSynchronizer;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.cache.CacheManager;

/**
 * Wrapper for notification
 * hiding the fact that internally it uses the 'spring' beans to access the
 * cluster implementation
 */
public class ClusterNotifier {
	
	
	/**
	 * returns the ICluster implementation to be used for the cluster operation.
	 * @return
	 * 		cluster topology management
	 */
	public static ICluster getNotifier() {
		// Each call looks the bean up again. A bean of another type fails with ClassCastException.
		return (ICluster)BeanConfigUtil.getInstance().getBean("apiGatewayCluster");
	}

	public static IClusterSynchronizer getNotifierSynchronizer(){
			return (IClusterSynchronizer)BeanConfigUtil.getInstance().getBean("apiGatewayClusterSync");
	}
	
	/**
	 * returns an instance of CacheManager implementation
	 * @return
	 * 		cache management
	 */
	public static CacheManager getPgmenCacheManager() {
			// The same shared cache manager bean supplies both the notifier cache and the cluster
			// UUID.
			return (CacheManager)BeanConfigUtil.getInstance().getBean("PgMenSharedCacheManager");
	}
}
