/*
 * Carries entities of one configured type between the warp interface and a persistence handler.
 * read, write and delete pass straight to getEntity, saveEntity and deleteEntity, and the type and
 * value class come from the port config. The lease is only held and exposed here.
 */
package com.zallador.pg.warps.local;

import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.ports.LocalPortConfig;
import com.zallador.pg.warps.DataWarpReceiver;

/**
 * The gateway entities of one type that this node keeps, in its own data store.
 */
public class LocalDataWarp implements DataWarpReceiver {

    private final LocalPortConfig config;

    private final String nodeName;

    private final PersistenceHandler<String, Object> persistenceHandler;

    /**
     * Volatile, so a lease set on one thread is seen by readers on other threads without locking.
     */
    private volatile long lease;

    public LocalDataWarp(LocalPortConfig config, String nodeName, PersistenceHandler<String, Object> persistenceHandler,
            long lease) {
        this.config = config;
        this.nodeName = nodeName;
        this.persistenceHandler = persistenceHandler;
        this.lease = lease;
    }

    public String getNodeName() {
        return nodeName;
    }

    public long getLease() {
        return lease;
    }

    public void setLease(long lease) {
        this.lease = lease;
    }

    @Override
    public CacheableType getType() {
        return config.getType();
    }

    @Override
    public Class<?> getValueClass() {
        return config.getEntityClass();
    }

    @Override
    public Object read(String key) {
        // With no persistence handler, every operation returns null and stores nothing.
        return persistenceHandler == null ? null : persistenceHandler.getEntity(key);
    }

    @Override
    public Object write(String key, Object value) {
        return persistenceHandler == null ? null : persistenceHandler.saveEntity(key, value);
    }

    @Override
    public Object delete(String key, Object value) {
        // The value argument is ignored; removal goes by key alone.
        return persistenceHandler == null ? null : persistenceHandler.deleteEntity(key);
    }
}
