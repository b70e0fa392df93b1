package com.zallador.pg.ports;

import com.zallador.apigateway.api.model.cache.CacheableType;

/**
 * The port of the data kept by this node (its share of the ring).
 */
public class LocalPortConfig extends GatewayPortConfig {

    public LocalPortConfig(CacheableType type, Class<?> entityClass) {
        super(type, entityClass);
    }
}
