package com.zallador.pg.cache;

import java.util.List;
import java.util.Set;

/**
 * A runtime cache that keeps a list of values for each key.
 */
public interface ICacheList<K, V> {

    /**
     * Returns the list kept for the key, or null when there is none.
     */
    List<V> get(K key);

    /**
     * Appends the value to the key's list, creating the list when needed.
     */
    void add(K key, V value);

    /**
     * Removes the value from the key's list and returns whether it was there. An emptied list is
     * dropped.
     */
    boolean removeValue(K key, V value);

    /**
     * Drops the key and its whole list.
     */
    List<V> remove(K key);

    Set<K> keySet();

    void clear();
}
