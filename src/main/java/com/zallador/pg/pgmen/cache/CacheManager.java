package com.zallador.pg.pgmen.cache;

import com.zallador.apigateway.tasks.ArchiveAndPurgeStatus;
import com.zallador.pg.cache.ServiceResultPayloadUnit;

import java.util.UUID;

/**
 * The policy engine caches plus the shared caches of the gateway node: the cluster notifier
 * cache, the archive and purge job statuses and the service result cache. The node runs alone,
 * so it is its own one-node cluster and never uses a distributed (Ignite) cache.
 */
public class CacheManager extends BaseCacheManager {

    /** States of the cluster cache. */
    public enum State {
        STARTING, STARTED, STOPPING, STOPPED
    }

    private static final CacheManager INSTANCE = new CacheManager();

    private static final long SERVICE_RESULT_TTL_MILLIS = 60L * 60 * 1000;

    private final LocalClusterNotifierCache clusterNotifierCache = new LocalClusterNotifierCache();
    private final IGenericCache<ArchiveAndPurgeStatus> archiveAndPurgeStatusCache = new LocalGenericCache<>(
            "archiveAndPurgeStatus", 0);
    private final IGenericCache<ServiceResultPayloadUnit> serviceResultCache = new LocalGenericCache<>(
            "serviceResult", SERVICE_RESULT_TTL_MILLIS);
    private final String clusterUUID = UUID.randomUUID().toString();

    protected CacheManager() {
    }

    public static CacheManager instance() {
        return INSTANCE;
    }

    public IClusterNotifierCache getClusterNotifierCache() {
        return clusterNotifierCache;
    }

    /**
     * Id of this node in the cluster, fixed for the life of the process.
     */
    public String getClusterUUID() {
        return clusterUUID;
    }

    public boolean isIgnite() {
        return false;
    }

    public int getClusterNodeCount() {
        return 1;
    }

    public State getClusterHealthState() {
        return State.STARTED;
    }

    public IGenericCache<ArchiveAndPurgeStatus> getArchiveAndPurgeStatusCache() {
        return archiveAndPurgeStatusCache;
    }

    public IGenericCache<ServiceResultPayloadUnit> getServiceResultCache() {
        return serviceResultCache;
    }
}
