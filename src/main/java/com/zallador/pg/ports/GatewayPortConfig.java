package com.zallador.pg.ports;

import java.util.Objects;

import com.zallador.apigateway.api.model.cache.CacheableType;

/**
 * What a data warp port carries: the kind of data (a gateway entity type or a reverse index) and the
 * class its values are read as.
 */
public class GatewayPortConfig {

    private final CacheableType type;

    private final Class<?> entityClass;

    public GatewayPortConfig(CacheableType type, Class<?> entityClass) {
        this.type = type;
        this.entityClass = entityClass;
    }

    public CacheableType getType() {
        return type;
    }

    /**
     * @return the class of the values (raw, as callers hand it to typed constructors)
     */
    @SuppressWarnings("rawtypes")
    public Class getEntityClass() {
        return entityClass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GatewayPortConfig that = (GatewayPortConfig) o;
        return Objects.equals(type, that.type) && Objects.equals(entityClass, that.entityClass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, entityClass);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + ", " + (entityClass == null ? null : entityClass.getSimpleName()) + "]";
    }
}
