/*
 * Maps each key to a list of values. The map is a ConcurrentHashMap and each list a
 * CopyOnWriteArrayList, so the lists can be read while values are being added or removed.
 * Duplicate values are kept, and a key is dropped once its last value is removed.
 */
package com.zallador.pg.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory {@link ICacheList}: a concurrent map of copy-on-write lists.
 */
public class APIGatewayCacheList<K, V> implements ICacheList<K, V>, Serializable {
    private static final long serialVersionUID = 1L;

    private final ConcurrentHashMap<K, List<V>> map = new ConcurrentHashMap<>();

    @Override
    public List<V> get(K key) {
        // Returns the stored list itself, not a copy, or null when the key has none.
        return map.get(key);
    }

    @Override
    public void add(K key, V value) {
        // The list is created atomically on the first add for a key.
        map.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(value);
    }

    @Override
    public boolean removeValue(K key, V value) {
        // A one-element array carries the result out of the lambda, which cannot assign a local
        // variable; the result stays false when the key is absent.
        boolean[] removed = new boolean[1];
        map.computeIfPresent(key, (k, list) -> {
            removed[0] = list.remove(value);
            // Returning null from computeIfPresent removes the key, so an empty list is never left
            // in the map.
            return list.isEmpty() ? null : list;
        });
        return removed[0];
    }

    @Override
    public List<V> remove(K key) {
        return map.remove(key);
    }

    @Override
    public Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public void clear() {
        map.clear();
    }
}
