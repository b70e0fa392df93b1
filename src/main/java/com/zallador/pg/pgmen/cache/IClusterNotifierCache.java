package com.zallador.pg.pgmen.cache;

import com.zallador.apigateway.core.cluster.NotifyCacheData;
import com.zallador.apigateway.core.cluster.notifier.IEventHandler;

import java.util.List;

import net.sf.ehcache.event.CacheEventListener;

/**
 * The shared cache the cluster nodes notify each other through. Listeners hear the changes
 * made by the other nodes.
 */
public interface IClusterNotifierCache {

    void addCacheEventListener(CacheEventListener listener);

    void addCacheEventListener(IEventHandler eventHandler);

    void putNotifyData(String key, NotifyCacheData data);

    Object getNotifyData(String key);

    void removeNotifyData(String key);

    /**
     * Keys that start with the given prefix.
     */
    List<String> getAllKeys(String keyPrefix);
}
