/*
 * Holds entries in a ConcurrentHashMap with no size limit or eviction, so entries leave only
 * through remove or removeIf. Only the reader-taking read loads missing keys.
 */
package com.zallador.apigateway.cache;

import com.zallador.apigateway.api.model.cache.RecordNotFoundException;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class DefaultSmallUnboundedCache<K, V> implements GatewayCache<K, V> {

    ConcurrentHashMap<K, V> cache = new ConcurrentHashMap<K, V>();

    @Override
    public V read(K key, GatewayCache.Reader<K, V> reader) {
        try {
            // On a miss the reader fills the key; if it throws RecordNotFoundException, nothing is
            // stored and null is returned.
            return cache.computeIfAbsent(key, k -> reader.read(k));

        } catch (RecordNotFoundException ex) {
            // a missing record is reported as null
        }
        return null;
    }

    @Override
    public V read(K key) {
        // Never loads: an absent key gives null.
        return cache.get(key);
    }

    @Override
    public void write(K key, V value) {

        cache.put(key, value);
    }

    @Override
    public Collection<K> keys() {

        // This is the map's live view, so later writes and removals show through it.
        return cache.keySet();
    }

    @Override
    public Collection<V> values() {

        return cache.values();
    }

    @Override
    public String getName() {

        return "";
    }

    @Override
    public Type getType() {

        return Type.SMALL_UNBOUNDED;
    }

    @Override
    public int getSize() {

        return cache.size();
    }

    @Override
    public void remove(K key) {

        cache.remove(key);
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {

        return cache.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public void removeIf(K key, V value) {
        // Removes the entry only while it still maps to this value, so a value written meanwhile
        // survives.
        cache.remove(key, value);

    }

}
