package com.zallador.apigateway.api.synchronizer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The synchronisation state of one cluster node, kept in the shared cache: the notifications sent
 * to the node that it has not yet handled (oldest first), whether it is resolving an out-of-sync
 * state, and when it last handled a notification (epoch seconds).
 */
public class SynchronzierData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The key of a notification's creation time (epoch seconds). */
    private static final String PN_CREATED = "pn_created";

    private final String clusterUID;
    private final LinkedList<HashMap<String, Object>> pendingNotifications = new LinkedList<>();
    private boolean duringSyncProcessing;
    private long lastPendingRemoval;

    public SynchronzierData(String clusterUID, Map<String, Object> pendingNotification) {
        this.clusterUID = clusterUID;
        addPendingNotification(pendingNotification);
        setRemovalTimestamp();
    }

    public String getClusterUID() {
        return clusterUID;
    }

    public void addPendingNotification(Map<String, Object> pendingNotification) {
        if (pendingNotification != null) {
            pendingNotifications.add(new HashMap<>(pendingNotification));
        }
    }

    /** Removes and returns the oldest pending notification, or null when there is none. */
    public Map<String, Object> pollPendingNotification() {
        Map<String, Object> notification = pendingNotifications.poll();
        if (notification != null) {
            setRemovalTimestamp();
        }
        return notification;
    }

    public void resetPendingNotifications() {
        pendingNotifications.clear();
        setRemovalTimestamp();
    }

    public int getNotifyCounter() {
        return pendingNotifications.size();
    }

    /**
     * True when no pending notification has waited longer than the given number of seconds.
     */
    public boolean isInSync(int outOfBoundSec) {
        Map<String, Object> oldest = pendingNotifications.peek();
        if (oldest == null) {
            return true;
        }
        Object created = oldest.get(PN_CREATED);
        if (!(created instanceof Number)) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        return now - ((Number) created).longValue() <= outOfBoundSec;
    }

    public boolean isDuringSyncProcessing() {
        return duringSyncProcessing;
    }

    public void setDuringSyncProcessing(boolean duringSyncProcessing) {
        this.duringSyncProcessing = duringSyncProcessing;
    }

    /** When a notification was last handled (epoch seconds); 0 when never. */
    public long getLastPendingRemoval() {
        return lastPendingRemoval;
    }

    /** Records now as the time a notification was last handled. */
    public void setRemovalTimestamp() {
        this.lastPendingRemoval = System.currentTimeMillis() / 1000;
    }

    @Override
    public String toString() {
        return "SynchronzierData[clusterUID=" + clusterUID + ", pending=" + pendingNotifications.size()
                + ", duringSyncProcessing=" + duringSyncProcessing + ", lastPendingRemoval=" + lastPendingRemoval + "]";
    }
}
