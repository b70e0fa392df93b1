/*
 * Keeps notification data, node ids, per-key synchronization data and per-key locks in in-process
 * concurrent collections, so a gateway running alone can serve both cluster cache interfaces.
 * Listeners are only collected in a list; no code here calls them. Synchronization data is copied
 * on put and on get, so a caller never shares the stored collection. A lock is made for a key the
 * first time that key is locked, and it is kept from then on.
 */
package com.zallador.pg.pgmen.cache;

import com.zallador.apigateway.api.synchronizer.SynchronzierData;
import com.zallador.apigateway.core.cluster.NotifyCacheData;
import com.zallador.apigateway.core.cluster.notifier.IEventHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import net.sf.ehcache.event.CacheEventListener;

/**
 * The cluster notifier and synchronization cache of a gateway that runs alone. There is no
 * other node, so no change made here is reported back to the listeners of this node.
 */
public class LocalClusterNotifierCache implements IClusterNotifierCache, IClusterSynchronizationCache {

    /**
     * ConcurrentHashMap rejects null keys and values, so putNotifyData throws NullPointerException
     * on either; the getter and removeNotifyData check for a null key instead.
     */
    private final Map<String, Object> notifyData = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered; iterating over it needs its monitor, which getClusterUIDs takes.
     */
    private final Set<String> clusterUIDs = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Map<String, Collection<SynchronzierData>> syncData = new ConcurrentHashMap<>();
    /**
     * One lock per synchronization key, created on first lock and never removed.
     */
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the list can be iterated while listeners are added; it holds both kinds of
     * listener as Object.
     */
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addCacheEventListener(CacheEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addCacheEventListener(IEventHandler eventHandler) {
        listeners.add(eventHandler);
    }

    /**
     * Returns the live list, not a copy; adding to it adds a listener.
     */
    public List<Object> getListeners() {
        return listeners;
    }

    @Override
    public void putNotifyData(String key, NotifyCacheData data) {
        notifyData.put(key, data);
    }

    @Override
    public Object getNotifyData(String key) {
        return key == null ? null : notifyData.get(key);
    }

    @Override
    public void removeNotifyData(String key) {
        if (key != null) {
            notifyData.remove(key);
        }
    }

    @Override
    public List<String> getAllKeys(String keyPrefix) {
        List<String> keys = new ArrayList<>();
        for (String key : notifyData.keySet()) {
            // A null prefix returns every key, and so does "", since every string starts with it.
            // With keys "ab" and "b", prefix "a" gives ["ab"].
            if (keyPrefix == null || key.startsWith(keyPrefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    @Override
    public void putClusterUID(String clusterUID) {
        // A duplicate id is ignored and keeps its first position.
        clusterUIDs.add(clusterUID);
    }

    @Override
    public void removeClusterUID(String clusterUID) {
        clusterUIDs.remove(clusterUID);
    }

    @Override
    public void removeClusterUIDs(Collection<String> uids) {
        if (uids != null) {
            clusterUIDs.removeAll(uids);
        }
    }

    @Override
    public void cleanClusterUIDs() {
        clusterUIDs.clear();
    }

    @Override
    public Collection<String> getClusterUIDs() {
        synchronized (clusterUIDs) {
            return new ArrayList<>(clusterUIDs);
        }
    }

    @Override
    public Collection<SynchronzierData> getComponentSyncData(String key) {
        Collection<SynchronzierData> data = syncData.get(key);
        // Null when the key was never put; otherwise a copy, so changes by the caller leave the
        // stored data untouched.
        return data == null ? null : new ArrayList<>(data);
    }

    @Override
    public void putComponentSyncData(String key, Collection<SynchronzierData> data) {
        // A null collection throws from the ArrayList constructor.
        syncData.put(key, new ArrayList<>(data));
    }

    @Override
    public void lockComponentSyncData(String key) {
        // Reentrant: the same thread may lock a key again, and it needs one unlock for each lock.
        locks.computeIfAbsent(key, k -> new ReentrantLock()).lock();
    }

    @Override
    public void unlockComponentSyncData(String key) {
        ReentrantLock lock = locks.get(key);
        // Unlocking a key that was never locked, or that another thread holds, is ignored instead
        // of throwing IllegalMonitorStateException; each call releases one hold.
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
