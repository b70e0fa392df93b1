package com.zallador.apigateway.core.cluster;

/**
 * Object can be used as a Cluster listener if it implements IClusterListener.
 */

public interface IClusterListener {
	/**
	 * Returns the type of the notifier the current listener is subscribed to.
	 *
	 * @return type notifier type
	 */
	NotifierType getType();

	/**
	 * Returns whether the current Listener is an initiator of Cluster notifications. <br>
	 *
	 * @return true if current listener is a notifications initiator
	 */
	boolean isNotifyInitiator();

	/**
	 * IClusterListener should maintain a cluster registered reference. It uses its accessor in order to send cluster notifications.
	 *
	 * @param clusterNotifier the cluster ICluster bean
	 */
	void registerClusterNotifier(ICluster clusterNotifier);

	/**
	 * Create event to inform about the new entity creation
	 *
	 * @param notifyData wrapper containing information about created entity.
	 */
	void notifyCreate(NotifyData notifyData);

	/**
	 * Update event to inform about the entity update
	 *
	 * @param notifyData - wrapper containing information about udpated entity.
	 */
	void notifyUpdate(NotifyData notifyData);

	/**
	 * Delete event to inform about the entity delete
	 *
	 * @param notifyData wrapper containing information about deleted entity.
	 */
	void notifyDelete(NotifyData notifyData);
}
