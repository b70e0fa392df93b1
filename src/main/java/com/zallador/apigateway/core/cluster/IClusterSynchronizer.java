package com.zallador.apigateway.core.cluster;

import java.util.Collection;
import java.util.Map;

/**
 * IClusterSynchronizer tracks pending Cluster notifications, handles stale ones and
 * resolves out of sync state with Listeners.
 */

public interface IClusterSynchronizer {
	/**
	 * Bean name for the synchronizer. On each interval, ClusterSyncSchduler obtains it through
	 * ClusterNotifier and calls handleStaleEntries first, then resolveOutOfSync. The resolve step
	 * therefore runs after stale entries have been dealt with in the same cycle.
	 */
	String BEAN_NAME = "apiGatewayClusterSync";

	/**
	 * Stores cluster node info for tracking Cluster active nodes.
	 *
	 * @param clusterUID the cluster UID to add to the collection of cluster nodes
	 */
	void addClusterUID(String clusterUID);

	/**
	 * Removes cluster node info.
	 */
	void removeClusterUID();

	/**
	 * Returns the collection of currently active Cluster UIDs.<br>
	 *
	 * @return currently maintained active Cluster UIDs
	 */
	Collection<String> getAllActiveClusterUIDs();

	/**
	 * Tells IClusterSynchronizer to start tracking the notification.
	 *
	 * @param notifyCacheData contains data for storing
	 */
	void initiate(NotifyCacheData notifyCacheData);

	/**
	 * Informs the synchronizer that the cluster notification operation is done.
	 *
	 * @param notifyData a notification to complete
	 */
	void accomplish(NotifyData notifyData);

	/**
	 * Returns the current counter for a notification.
	 *
	 * @param notifyData notification to query for
	 * @return the counter for the desired notification
	 */
	int getCounter(NotifyData notifyData);

	/**
	 * Returns true if there are no pending cluster operations.
	 *
	 * @return true if there are no pending notifications.
	 */
	boolean isInSync();

	/**
	 * Informs Cluster notifier that synchronization walkthrough has been started.
	 */
	void startSyncResolve();

	/**
	 * Returns whether synchronization walkthrough is in progress.
	 *
	 * @return true if synchronization is in progress
	 */
	boolean isDuringSyncResolve();

	/**
	 * Informs Cluster notifier that the component is in sync.
	 */
	void markResolved();

	/**
	 * Returns a pending notification, if there is such.
	 *
	 * @return map with notification info
	 */
	Map<String, Object> pollPendingNotification();

	/**
	 * Resolves all outstanding out of sync problems between the Cluster instances.
	 */
	void resolveOutOfSync();

	/**
	 * Handles stale entries in queue.
	 */
	void handleStaleEntries();
}
