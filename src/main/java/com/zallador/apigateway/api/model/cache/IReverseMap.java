package com.zallador.apigateway.api.model.cache;

import java.util.Collection;

/**
 * Interface for reverse-map implementation.
 */
public interface IReverseMap<V> {

    /**
     * Per the Mapper contract, looks up an attribute value and returns the entity keys indexed
     * under it.
     */
    Collection<String> get(final String key);

    void removeFromIndex(final String key, V value);

    /**
     * Update index base upon the original value and new value.
     */
    void index(final String key, V originalValue, V updatedValue);

    void addToIndex(final String key, V value);

    void initialize();

    Collection<ReverseMapEntry> getReverseMapEntries(final String key, V value);

    Collection<String> keys();

}
