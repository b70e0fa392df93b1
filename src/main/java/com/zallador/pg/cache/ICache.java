package com.zallador.pg.cache;

import java.util.concurrent.ConcurrentMap;

/**
 * A runtime cache keyed by K. It is a concurrent map, so callers use the usual map operations.
 */
public interface ICache<K, V> extends ConcurrentMap<K, V> {
}
