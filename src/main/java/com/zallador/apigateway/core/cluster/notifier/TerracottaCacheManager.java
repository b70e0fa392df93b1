/*
 * Creates an Ehcache CacheManager from a programmatic configuration, named after the cache, and
 * adds one heap-only, non-eternal cache to it. put() uses that cache as an event channel, and
 * setEventListener registers an EventListener on the same cache. The no-argument constructor uses
 * the name eventCache.
 */
package com.zallador.apigateway.core.cluster.notifier;

import com.zallador.apigateway.core.cluster.NotifyCacheData;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

public class TerracottaCacheManager implements ICacheManager {

    private Ehcache cache;

    private CacheManager cacheManager;
    public static final String EVENT_CACHE = "eventCache";
    public static final String CACHE_CONFIGURATION = "cacheConfiguration-";

    public TerracottaCacheManager(String cacheName) {
        Configuration cacheManagerConfig = new Configuration();
        cacheManagerConfig.setName(CACHE_CONFIGURATION + cacheName);
        cacheManagerConfig.setUpdateCheck(false);
        cacheManagerConfig.setDynamicConfig(true);
        cacheManagerConfig.monitoring(Configuration.Monitoring.OFF);
        cacheManager = CacheManager.create(cacheManagerConfig);

        // setup cache configuration
        CacheConfiguration cacheConfig = new CacheConfiguration();
        // Entries never accumulate, because put() removes each one right after storing it.
        cacheConfig.setMaxEntriesLocalHeap(100);
        cacheConfig.clearOnFlush(false);
        cacheConfig.eternal(false);
        cacheConfig.name(cacheName);
        cacheConfig.overflowToOffHeap(false);
        cacheConfig.transactionalMode(CacheConfiguration.TransactionalMode.OFF);
        Ehcache eventCache = new Cache(cacheConfig);
        cacheManager.addCache(eventCache);

        cache = eventCache;
    }

    /**
     * used in case we don't care about choosing a name
     */
    public TerracottaCacheManager() {
        this(EVENT_CACHE);
    }

    public Ehcache getCache() {
        return cache;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    @Override
    public void put(String key, NotifyCacheData cacheData) {
        Element e = new Element(key, cacheData);
        getCache().put(e);
        // The remove right after the put means registered listeners first get notifyElementPut,
        // which EventListener dispatches, and then notifyElementRemoved, which it only logs. The
        // cache is left without the entry.
        getCache().remove(key);
    }

    @Override
    public void setEventListener(EventListener eventListener) {
        // Only events from this cache reach the listener; each call registers one more listener.
        cache.getCacheEventNotificationService().registerListener(eventListener);
    }
}
