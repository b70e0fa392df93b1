package com.zallador.apigateway.api.model.cache;

import java.util.Collection;

/**
 *
 * Reverse map that indexes cached entities by a value and maps it back to their keys.
 *
 */
public interface IReverseMap<V> {

    /**
     * Get all the keys associated with the index value provided
     *
     * @param indexValue
     * @return keys associated with the index
     */
    Collection<String> get(String indexValue);

    /**
     * Remove the entry from the Reverse map for a given key and value
     *
     * @param key
     * @param indexValue
     */
    void removeFromIndex(String key, V indexValue);

    /**
     * index an index value for a given key
     *
     * @param key
     * @param oldValue
     * @param newValue
     */
    void index(String key, V oldValue, V newValue);

    /**
     * Unlike index, no old value is passed here, so nothing in this call names an earlier entry
     * for the key to be dropped.
     */
    void addToIndex(String key, V newValue);

    /**
     * Initialize the reverse map
     */
    void initialize();

    /**
     * Get the entries pair of the reverse map
     *
     * @param key
     * @param value
     */
    Collection<ReverseMapEntry> getReverseMapEntries(String key, V value);


}
