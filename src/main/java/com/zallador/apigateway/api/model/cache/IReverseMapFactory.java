package com.zallador.apigateway.api.model.cache;

import com.zallador.apigateway.api.model.GatewayEntityType;

import java.util.Collection;

/**
 * Interface for obtaining in-memory reverse indices.
 */
public interface IReverseMapFactory {
    /**
     * Any lookup of this factory by name must use this exact string.
     */
    String BEAN_NAME = "reverseMapFactory";

    /**
     * Get new revere map.
     *
     * @param type - Type requested.
     * @return A reverse map with index for the requested type.
     */
    <V> IReverseMap<V> getReverseMap(final ReverseIndexType type);


    /**
     * returns all indices which can index a given type
     * @param gatewayEntityType - the type we need interested in.
     * @return a collection of indices of the give entitytype
     */
    <V> Collection<IReverseMap<V>> getReverseMaps(final GatewayEntityType gatewayEntityType);
}
