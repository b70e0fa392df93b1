package com.zallador.apigateway.core.cluster;

import java.util.Collection;

/**
 * The provider interface for all available cluster Listeners.
 */

public interface IClusterListenerProvider {
	/**
	 * Returns Collection of notification listeners.
	 *
	 * @return collection of notification listeners
	 */
	Collection<IClusterListener> getNotificationListeners();
}
