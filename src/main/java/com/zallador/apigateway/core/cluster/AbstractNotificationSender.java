package com.zallador.apigateway.core.cluster;

import com.zallador.apigateway.core.cluster.notifier.ClusterCacheNotifier;
import com.zallador.apigateway.core.cluster.notifier.ClusterNotifier;
import com.zallador.apigateway.core.cluster.notifier.ClusterNotifierException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

/**
 * This is helper class for extending Cluster interface functionality. It allows easy send of Cluster notifications.
 */

public abstract class AbstractNotificationSender implements IClusterListener {
	private NotifierType notifierType;
	/**
	 * Stays null until registerClusterNotifier is called or getClusterNotifier first runs.
	 */
	private ICluster clusterNotifier = null;
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(AbstractNotificationSender.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * Creates a new suitable default instance supporting cluster notifications
	 *
	 * @param notifierType Notifier type
	 */
	public AbstractNotificationSender(final NotifierType notifierType) {
		this.notifierType = notifierType;
	}

	@Override
	public NotifierType getType() {
		return notifierType;
	}

	@Override
	public boolean isNotifyInitiator() {
		// Reads a static setting from ClusterCacheNotifier, so every sender gives the same answer
		// whatever its type.
		return ClusterCacheNotifier.isNotifySingle();
	}

	@Override
	public void registerClusterNotifier(final ICluster notifier) {
		clusterNotifier = notifier;
	}

	/**
	 * Sends Create notification to the cluster
	 *
	 * @param notifyData NotifyData object
	 */
	public void sendCreateNotification(final NotifyData notifyData) {
		getClusterNotifier().notifyCreate(notifyData);
	}

	/**
	 * Sends Create notification to the cluster
	 *
	 * @param id notify ID
	 */
	public void sendCreateNotification(final String id) {
		// The id-only overloads always tag the notification with this sender's own type.
		final NotifyData notifyData = new NotifyData(getType(), id);
		sendCreateNotification(notifyData);
	}

	/**
	 * Sends Update notification to the cluster
	 *
	 * @param notifyData NotifyData object
	 */
	public void sendUpdateNotification(final NotifyData notifyData) {
		getClusterNotifier().notifyUpdate(notifyData);
	}

	/**
	 * Sends Update notification to the cluster
	 *
	 * @param id notify ID
	 */
	public void sendUpdateNotification(final String id) {
		final NotifyData notifyData = new NotifyData(getType(), id);
		sendUpdateNotification(notifyData);
	}

	/**
	 * Check Cluster Synchronization status for this notifier.
	 *
	 * @throws ClusterNotifierException if cluster is broken
	 */
	public void checkAliveClusterSynchronization() {
		try {
			getClusterNotifier().checkAlive(getType());
		} catch (Exception ex) {
			// Any failure from checkAlive, unchecked ones included, is rethrown as
			// ClusterNotifierException with the original cause.
			throw new ClusterNotifierException("Cluster synchronization is broken", ex);
		}
	}

	/**
	 * Sends EG policy move Update notification to the cluster
	 *
	 * @param id         notify ID
	 * @param moveUp move direction set on the notify data, if not null
	 */
	public void sendEGPolicyMoveUpdateNotification(final String id, final Boolean moveUp) {
		final NotifyData notifyData = new NotifyData(getType(), id);
		// A null moveUp leaves the move flag unset, so a plain update notification is sent.
		if (moveUp != null) {
			notifyData.setEGMovePolicy(moveUp);
		}
		sendUpdateNotification(notifyData);
	}

	/**
	 * Sends Delete notification to the cluster
	 *
	 * @param notifyData NotifyData object
	 */
	public void sendDeleteNotification(final NotifyData notifyData) {
		getClusterNotifier().notifyDelete(notifyData);
	}

	/**
	 * Sends Delete notification to the cluster
	 *
	 * @param id notify ID
	 */
	public void sendDeleteNotification(final String id) {
		final NotifyData notifyData = new NotifyData(getType(), id);
		sendDeleteNotification(notifyData);
	}

	/**
	 * Gets CLuster notifier, subscribing this sender on first use.
	 *
	 * @return clusterNotifier
	 */
	protected ICluster getClusterNotifier() {
		// Lazy lookup: subscribes under the type's string form only when no notifier was
		// registered first. A notifier set through registerClusterNotifier is never subscribed
		// here.
		if (clusterNotifier == null) {
			clusterNotifier = ClusterNotifier.getNotifier();
			clusterNotifier.subscribe(getType().toString(), this);
		}
		return clusterNotifier;
	}

}
