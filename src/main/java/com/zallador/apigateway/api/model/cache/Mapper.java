package com.zallador.apigateway.api.model.cache;

import java.util.Collection;

/**
 * Interface for mapper which has to be used to create memory index
 * Reverse map is a mapping between from value(attributes) to key(s)
 */
public interface Mapper<V> {
    /**
     * Returns all key mappings for the value
     * @param value The entity for which there is a attribute value to key mapping
     * @return Collections of keys against which the entire value has to be mapped
     */
    Collection<String> index(V value);
}
