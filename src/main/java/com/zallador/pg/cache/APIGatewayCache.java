package com.zallador.pg.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory {@link ICache}. Each cache type gets its own subclass, so that
 * {@link CacheManager#getCache(CacheType, Class)} can hand back a typed instance.
 */
public class APIGatewayCache<K, V> extends ConcurrentHashMap<K, V> implements ICache<K, V> {
    private static final long serialVersionUID = 1L;
}
