package com.zallador.pg.pgmen.cache;

import com.zallador.apigateway.api.synchronizer.SynchronzierData;

import java.util.Collection;

/**
 * Shared state the cluster nodes use to keep their data in step: the ids of the live nodes and
 * the synchronization entries of the components, guarded by a lock per key.
 */
public interface IClusterSynchronizationCache {

    void putClusterUID(String clusterUID);

    void removeClusterUID(String clusterUID);

    void removeClusterUIDs(Collection<String> clusterUIDs);

    void cleanClusterUIDs();

    Collection<String> getClusterUIDs();

    Collection<SynchronzierData> getComponentSyncData(String key);

    void putComponentSyncData(String key, Collection<SynchronzierData> data);

    void lockComponentSyncData(String key);

    void unlockComponentSyncData(String key);
}
