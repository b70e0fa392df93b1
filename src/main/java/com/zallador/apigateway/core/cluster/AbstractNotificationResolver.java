package com.zallador.apigateway.core.cluster;

/**
 * Base for listeners that resolve their cache's out-of-sync state. checkCacheReliable has an empty
 * body here, so calling it has no effect unless a subclass overrides it.
 */
public abstract class AbstractNotificationResolver implements IClusterSyncHandler {
	/**
	 * Cluster synchronization handling function, that resolves out of sync state for the listener's cache
	 * and acknowledges the cache reliability.
	 */
	@Override
	public abstract void solveCacheOutOfSync();

	/**
	 * This is a helper function that handles cache reliability. When a Listener solved synchronization, it should also acknowledge the
	 * cache reliability by calling this method.
	 *
	 * @param notifierType     notifier type
	 * @param clusterSyncHandler out of sync handler function from calling listener, that it is already ready to have out of sync handled
	 */
	protected void checkCacheReliable(final NotifierType notifierType, final IClusterSyncHandler clusterSyncHandler) {
	}
}
