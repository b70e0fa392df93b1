/*
 * Maps a payload of ids onto a multi-gateway handler that keeps, under each id, the keys given for
 * it. A key's payload is rebuilt by asking the handler for that key's ids. write and delete change
 * one id at a time and then answer with a fresh read, so the result shows the stored state after
 * the change, not the value passed in.
 */
package com.zallador.pg.warps.local;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.ports.GatewayReverseMapPayload;
import com.zallador.pg.ports.LocalPortConfig;
import com.zallador.pg.warps.DataWarpReceiver;

/**
 * The keys of one reverse index that this node keeps, in its own data store.
 */
public class LocalReverseMapDataWarp implements DataWarpReceiver {

    private final LocalPortConfig config;

    private final PersistenceHandler.MultiGatewayPersistenceHandler<String, GatewayReverseMapPayload> persistenceHandler;

    private volatile long lease;

    public LocalReverseMapDataWarp(LocalPortConfig config,
            PersistenceHandler.MultiGatewayPersistenceHandler<String, GatewayReverseMapPayload> persistenceHandler,
            long lease) {
        this.config = config;
        this.persistenceHandler = persistenceHandler;
        this.lease = lease;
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
        return GatewayReverseMapPayload.class;
    }

    @Override
    public GatewayReverseMapPayload read(String key) {
        Collection<String> ids = persistenceHandler == null ? null : persistenceHandler.getIds(key);
        // The ids are copied into a new HashSet, so the payload does not share the handler's
        // collection; null ids give a null payload.
        return ids == null ? null : new GatewayReverseMapPayload(new HashSet<String>(ids));
    }

    @Override
    public GatewayReverseMapPayload write(String key, Object value) {
        // A value of any other type, or a missing handler, skips the change and only reads.
        // Example: write("k", ids {a, b}) calls addKeys("a", [k]) and addKeys("b", [k]), then
        // returns read("k").
        if (persistenceHandler != null && value instanceof GatewayReverseMapPayload) {
            for (String id : ((GatewayReverseMapPayload) value).getIds()) {
                persistenceHandler.addKeys(id, Collections.singletonList(key));
            }
        }
        return read(key);
    }

    @Override
    public GatewayReverseMapPayload delete(String key, Object value) {
        if (persistenceHandler != null && value instanceof GatewayReverseMapPayload) {
            for (String id : ((GatewayReverseMapPayload) value).getIds()) {
                persistenceHandler.deleteId(id, Collections.singletonList(key));
            }
        }
        return read(key);
    }
}
