package com.zallador.apigateway.core.cluster;

/**
 * Callback that a listener passes to checkCacheReliable once it is ready to have out-of-sync state
 * handled.
 */
public interface IClusterSyncHandler {
	/**
	 * Cluster synchronization handling function, that resolves out of sync state for the listener's cache.
	 */
	void solveCacheOutOfSync();
}
