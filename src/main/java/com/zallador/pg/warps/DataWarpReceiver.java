package com.zallador.pg.warps;

import com.zallador.apigateway.api.model.cache.CacheableType;

/**
 * The data of one type kept by this node, as reached by the warps (from this node or from the other
 * nodes of the ring).
 */
public interface DataWarpReceiver {

    CacheableType getType();

    /**
     * @return the class the values are exchanged as
     */
    Class<?> getValueClass();

    Object read(String key);

    Object write(String key, Object value);

    /**
     * @param value what to delete under the key (the ids of a reverse map key), null for the whole entry
     */
    Object delete(String key, Object value);
}
