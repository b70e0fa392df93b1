package com.zallador.pg.datawarp;

import com.zallador.pg.utils.BaseUtils;

/**
 * Tunables of the dataspace, read from the extended settings: pg_Dataspace_WarmupTime (seconds a
 * newly started node waits before data is moved, default 60), pg_Dataspace_ReplicationFactor (copies
 * of each piece of data, default 2) and pg_Dataspace_HeartbeatInterval (seconds between the checks of
 * the other nodes, default 10). The values are read again after {@link #registerObservers()} on each
 * access, so changed settings apply without a restart.
 */
public class DataSpaceProperties {

    private long warmupTimeInMillis = 60000L;

    private int replicationFactor = 2;

    private long heartbeatIntervalInMillis = 10000L;

    private volatile boolean observing;

    /**
     * Starts following the extended settings.
     */
    public void registerObservers() {
        observing = true;
        refresh();
    }

    private void refresh() {
        warmupTimeInMillis = readLong("pg_Dataspace_WarmupTime", warmupTimeInMillis / 1000L) * 1000L;
        replicationFactor = (int) Math.max(1L, readLong("pg_Dataspace_ReplicationFactor", replicationFactor));
        heartbeatIntervalInMillis = Math.max(1L, readLong("pg_Dataspace_HeartbeatInterval",
                heartbeatIntervalInMillis / 1000L)) * 1000L;
    }

    private static long readLong(String name, long dflt) {
        try {
            Object value = BaseUtils.getConfigurationPropertyValue("extended", name);
            return value == null || value.toString().trim().isEmpty() ? dflt : Long.parseLong(value.toString().trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    public long getWarmupTimeInMillis() {
        if (observing) {
            refresh();
        }
        return warmupTimeInMillis;
    }

    public int getReplicationFactor() {
        if (observing) {
            refresh();
        }
        return replicationFactor;
    }

    public long getHeartbeatIntervalInMillis() {
        if (observing) {
            refresh();
        }
        return heartbeatIntervalInMillis;
    }
}
