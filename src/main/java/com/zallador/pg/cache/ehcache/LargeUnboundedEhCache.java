package com.zallador.pg.cache.ehcache;

import com.zallador.apigateway.cache.GatewayUnboundedCache;
import com.zallador.pg.cache.DefaultBoundedCache;
import net.sf.ehcache.Ehcache;

/**
 * Ehcache-backed cache for a large set of entries that are never evicted by size.
 */
public class LargeUnboundedEhCache<K, V> extends DefaultBoundedCache<K, V> implements GatewayUnboundedCache<K, V> {

    public LargeUnboundedEhCache(Ehcache cache) {
        super(cache);
    }

    @Override
    public Type getType() {
        return Type.LARGE_UNBOUNDED;
    }
}
