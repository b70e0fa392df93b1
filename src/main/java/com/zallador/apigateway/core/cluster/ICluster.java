package com.zallador.apigateway.core.cluster;

import java.util.Map;

/**
 * Cluster notifier interface that enable sending notifications about a change that has occurred:
 * <ul>
 * <li>notifyCreate() to send a notification of a new object creation</li>
 * <li>notifyUpdate() to send a notification of an object update</li>
 * <li>notifyDelete() to send a notification of an object deletion</li>
 * </ul>
 */
public interface ICluster {
    /**
     * Bean name under which the cluster notifier is registered.
     */
    String BEAN_NAME = "apiGatewayCluster";

    /**
     * Add listener
     *
     * @param actionType
     * @param listener   IClusterListener
     * @return true in case of success
     */
    boolean subscribe(String actionType, IClusterListener listener);

    /**
     * Remove listener
     *
     * @param actionType
     * @param listener   IClusterListener
     * @return true in case of success
     */
    boolean unsubscribe(String actionType, IClusterListener listener);

    /**
     * Notify creat event
     *
     * @param notifyData NotifyData object
     */
    void notifyCreate(NotifyData notifyData);

    /**
     * Notify update event
     *
     * @param notifyData NotifyData object
     */
    void notifyUpdate(NotifyData notifyData);

    /**
     * Notify delete event
     *
     * @param notifyData NotifyData object
     */
    void notifyDelete(NotifyData notifyData);

    /**
     * Get Notify Data for the given type and id
     *
     * @param type  Notifier Type
     * @param id    ID
     * @return NotifyData object
     */
    NotifyData getNotifyData(NotifierType type, String id);

    /**
     * Get count of Notify Data for the given type
     *
     * @param type  Notifier Type
     * @return count of objects
     */
    int getNotifyDataCount(NotifierType type);

    /**
     * Get notification listeners.
     *
     * @return map of listeners, null by default
     */
    default Map<String, IClusterListener> getNotificationListeners() {
        // The default returns null rather than an empty map, so callers must null-check.
        // Implementations that expose their listeners override this.
        return null;
    }

    /**
     * Check Cluster Synchronization status for this notifier.
     *
     * @param type Notifier Type
     */
    void checkAlive(NotifierType type);
}
