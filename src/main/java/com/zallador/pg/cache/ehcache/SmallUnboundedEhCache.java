package com.zallador.pg.cache.ehcache;

import com.zallador.apigateway.cache.GatewayUnboundedCache;
import com.zallador.pg.cache.DefaultBoundedCache;
import net.sf.ehcache.Ehcache;

/**
 * Ehcache-backed cache for a small set of entries that are never evicted by size.
 */
public class SmallUnboundedEhCache<K, V> extends DefaultBoundedCache<K, V> implements GatewayUnboundedCache<K, V> {

    public SmallUnboundedEhCache(Ehcache cache) {
        super(cache);
    }

    @Override
    public Type getType() {
        return Type.SMALL_UNBOUNDED;
    }
}
