package com.zallador.pg.cluster;

import net.sf.ehcache.CacheManager;

/**
 * The cluster view of the hosting server: whether it runs in a cluster, its class loader, and the
 * cache manager that holds the caches shared by the cluster nodes.
 */
public interface Clusterable {

    void init();

    boolean isClustered();

    ClassLoader getServerClassLoader();

    void shutdown();

    /**
     * The cache manager that holds the server's shared caches. By default this is the process-wide
     * Ehcache singleton (created on first use from the ehcache.xml on the class path).
     */
    default CacheManager getDefaultCacheManager() {
        return CacheManager.getInstance();
    }
}
