/*
 * Wraps one Ehcache cache as a GatewayCache: reads unwrap the stored Element's object value, and
 * writes wrap the key and value in a new Element. The loading read, and computeIfAbsent on top of
 * it, first try the plain read, then ask the reader and store its result only if no other value
 * got there first. values() walks a snapshot of keys() and reads each key, so an entry removed or
 * evicted in between is left out.
 */
package com.zallador.pg.cache;

import com.zallador.apigateway.api.model.cache.RecordNotFoundException;
import com.zallador.apigateway.cache.GatewayCache;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * {@link GatewayCache} over one Ehcache cache, whose configuration bounds its size.
 */
public class DefaultBoundedCache<K, V> implements GatewayCache<K, V> {

    protected final Ehcache cache;

    public DefaultBoundedCache(Ehcache cache) {
        this.cache = cache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V read(K key) {
        Element element = cache.get(key);
        return element == null ? null : (V) element.getObjectValue();
    }

    /**
     * On a miss the reader's value is stored; a null value or a RecordNotFoundException stores
     * nothing and yields null.
     */
    @Override
    public V read(K key, Reader<K, V> reader) {
        V value = read(key);
        if (value != null) {
            return value;
        }
        try {
            value = reader.read(key);
        } catch (RecordNotFoundException e) {
            return null;
        }
        if (value != null) {
            // putIfAbsent keeps a value another thread stored between the miss and the load; in
            // that case the stored value wins, so concurrent loaders end up handing out the same
            // object.
            Element previous = cache.putIfAbsent(new Element(key, value));
            if (previous != null) {
                // This is a fresh read, so it can still give null if the winning entry was removed
                // or evicted in the meantime.
                return read(key);
            }
        }
        return value;
    }

    @Override
    public void remove(K key) {
        cache.remove(key);
    }

    @Override
    public void write(K key, V value) {
        cache.put(new Element(key, value));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<K> keys() {
        // Copies the key list so callers walk a snapshot that later puts and removes do not
        // change.
        return new ArrayList<>((List<K>) cache.getKeys());
    }

    @Override
    public Collection<V> values() {
        List<V> values = new ArrayList<>();
        for (K key : keys()) {
            V value = read(key);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    @Override
    public String getName() {
        return cache.getName();
    }

    @Override
    public Type getType() {
        return Type.BOUNDED;
    }

    @Override
    public int getSize() {
        return cache.getSize();
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        // Adapts the mapping function to a Reader, so a null result is not stored and the function
        // runs only on a miss.
        return read(key, k -> mappingFunction.apply(k));
    }

    @Override
    public void removeIf(K key, V value) {
        // Ehcache removes the entry only when its stored value matches the given one, so a value
        // replaced in the meantime stays.
        cache.removeElement(new Element(key, value));
    }
}
