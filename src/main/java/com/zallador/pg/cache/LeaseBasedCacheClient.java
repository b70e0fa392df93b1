package com.zallador.pg.cache;

import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.cache.GatewayCache;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Cache client that keeps a lease per key; once a key's lease is over, the value is
 * reloaded through the reader on the next read.
 */
public class LeaseBasedCacheClient<K, V> {
    /**
     * Lease term in milliseconds. 0 turns off leases and makes reads a plain read-through.
     */
    private long lease;
    private CacheableType type;
    private Function<CacheableType, GatewayCache<K, V>> cacheSupplier;
    /**
     * Expiry instant per key, kept in this client rather than in the cache.
     */
    private Map<K, Instant> leases = new HashMap<>();

    public LeaseBasedCacheClient(Function<CacheableType, GatewayCache<K, V>> cacheSupplier, CacheableType type,
        long lease) {
        this.cacheSupplier = cacheSupplier;
        this.type = type;
        this.lease = lease;
    }

    /**
     * Set the term of the lease in milliseconds
     */
    public void setLease(long lease) {
        this.lease = lease;
    }

    /**
     * Read value from cache. With a lease set, the value is reloaded from the reader once its lease
     * is over; without a lease, the reader is only used when the cache has no value.
     */
    public V read(K key, GatewayCache.Reader<K, V> reader) {
        // With a lease, the reader is called whenever the key's lease is absent or over, even if
        // the cache already holds a value.
        if (lease != 0) {
            renew(key, reader);
            return doCacheOperation(cache -> cache.read(key));
        } else {
            return doCacheOperation(cache -> {
                V val = cache.read(key);
                if (val != null) {
                    return val;
                } else {
                    // Null results are not cached, so a missing key reaches the reader on every
                    // read.
                    val = reader.read(key);
                    if (val != null) {
                        cache.write(key, val);
                    }
                    return val;
                }
            });
        }
    }

    public V peek(K key) {
        return doCacheOperation(cache -> cache.read(key));
    }

    public void remove(K key) {
        leases.remove(key);
        doCacheOperation(cache -> {
            cache.remove(key);
            return null;
        });
    }

    public V write(K key, V value) {
        if (lease != 0) {
            // A write starts a fresh lease. Written at t=1000 ms with lease 5000, reads up to
            // t=6000 ms skip the reader.
            leases.put(key, Instant.now().plusMillis(lease));
        }
        doCacheOperation(cache -> {
            cache.write(key, value);
            return null;
        });
        return value;
    }

    public Collection<K> keys() {
        return doCacheOperation(GatewayCache::keys);
    }

    private void renew(K key, GatewayCache.Reader<K, V> reader) {
        // value is considered valid if it's lease term is not over
        Instant now = Instant.now();
        Instant lease = leases.get(key);
        // Valid until now passes the lease instant; a lease equal to now still counts as valid.
        if (lease == null || Duration.between(now, lease).toMillis() < 0) {
            V value = reader.read(key);
            if (value != null) {
                doCacheOperation(cache -> {
                    cache.write(key, value);
                    return null;
                });
                // The lease counts from before the reader ran, so a slow reader shortens it.
                leases.put(key, now.plusMillis(this.lease));
            } else {
                // The reader has no value, so both the lease and the cached entry go, and peek and
                // keys no longer see the key.
                leases.remove(key);
                doCacheOperation(cache -> {
                    cache.remove(key);
                    return null;
                });
            }
        }
    }

    /**
     * Run an operation on the cache, retrying up to three times on IllegalStateException
     */
    private <T> T doCacheOperation(Function<GatewayCache<K, V>, T> cacheOperation) {
        // Three attempts in total, each fetching the cache anew from the supplier. Only
        // IllegalStateException is retried; other exceptions pass straight through.
        int retryCount = 3;
        IllegalStateException orig = null;
        while (retryCount > 0) {
            try {
                return cacheOperation.apply(cacheSupplier.apply(type));
            } catch (IllegalStateException ex) {
                orig = ex;
                retryCount--;
            }
        }
        // The last failure is kept as the cause.
        throw new IllegalStateException("Unable to access cache for: " + type, orig);
    }


}
