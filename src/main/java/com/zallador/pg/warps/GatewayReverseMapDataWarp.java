/*
 * Gives a port for one reverse index type that reads, adds and removes the ids under a key on the
 * nodes that own the key. A read asks the owners in order and returns the first answer. Writes and
 * deletes share update, which sends the payload to every owner. The local owner uses the store set
 * with registerReceiver; the others go through dataspace.callRemote. The port itself caches
 * nothing; the cache supplier and the lease are only kept here for callers to read.
 */
package com.zallador.pg.warps;

import java.util.function.Function;

import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.ports.GatewayPortConfig;
import com.zallador.pg.ports.GatewayReverseMapDWPort;
import com.zallador.pg.ports.GatewayReverseMapPayload;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.warps.local.LocalReverseMapDataWarp;

/**
 * Spreads the keys of one reverse index over the dataspace: the ids of a key are kept by the owners of
 * the key, this node's copy in its own store, the others through the data warp. (The callers keep
 * their own cache of the ids.)
 */
public class GatewayReverseMapDataWarp {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(GatewayReverseMapDataWarp.class,
            ILoggerProvider.LoggingFacility.DATASPACE);

    private final Function<CacheableType, GatewayCache<String, ?>> cacheSupplier;

    private final DataSpace dataspace;

    private final ReverseIndexType type;

    private volatile long lease;

    private volatile LocalReverseMapDataWarp localWarp;

    public GatewayReverseMapDataWarp(Function<CacheableType, GatewayCache<String, ?>> cacheSupplier,
            DataSpace dataspace, ReverseIndexType type) {
        this.cacheSupplier = cacheSupplier;
        this.dataspace = dataspace;
        this.type = type;
        // Starts from the dataspace's lease term, or 0 when the dataspace has no configuration;
        // setLease replaces it later.
        this.lease = dataspace.getConfig() == null ? 0L : dataspace.getConfig().getLeaseTerm();
    }

    public Function<CacheableType, GatewayCache<String, ?>> getCacheSupplier() {
        return cacheSupplier;
    }

    /**
     * Sets the store of the keys kept by a node; null stands for this node.
     */
    public void registerReceiver(RemotePortConfig node, LocalReverseMapDataWarp receiver) {
        // Only null or a local node is accepted; a store for another node is ignored. The store is
        // also registered with the dataspace.
        if (node == null || dataspace.isLocal(node)) {
            this.localWarp = receiver;
            dataspace.registerReceiver(receiver);
        }
    }

    public long getLease() {
        return lease;
    }

    public void setLease(long lease) {
        this.lease = lease;
    }

    public GatewayReverseMapDWPort getPort(GatewayPortConfig config) {
        // The configuration is not used. Each call gives a new port sharing this object's local
        // store.
        return new Port();
    }

    private class Port implements GatewayReverseMapDWPort {

        @Override
        public GatewayReverseMapPayload read(String key) {
            for (RemotePortConfig owner : dataspace.getOwners(key)) {
                try {
                    // The first owner that returns without an exception gives the answer, even
                    // when it is null. A local owner with no registered store answers null.
                    return dataspace.isLocal(owner) ? (localWarp == null ? null : localWarp.read(key))
                            : (GatewayReverseMapPayload) dataspace.callRemote(owner, "read", type, key, null,
                                    GatewayReverseMapPayload.class);
                } catch (Exception e) {
                    LOG_RES.logger().debugString(() -> "Reading " + type + " " + key + " from " + owner + " failed: "
                            + e.getMessage());
                }
            }
            // Reached only when every owner threw or there were no owners; this node's store is
            // then read, or null comes back when none is set.
            return localWarp == null ? null : localWarp.read(key);
        }

        @Override
        public GatewayReverseMapPayload write(String key, GatewayReverseMapPayload payload) {
            return update("write", key, payload);
        }

        @Override
        public GatewayReverseMapPayload delete(String key, GatewayReverseMapPayload payload) {
            return update("delete", key, payload);
        }

        /**
         * The operation name picks the remote operation. For a local owner, any name other than
         * "write" runs a delete.
         */
        private GatewayReverseMapPayload update(String operation, String key, GatewayReverseMapPayload payload) {
            GatewayReverseMapPayload result = null;
            boolean updated = false;
            Exception failure = null;
            // Every owner is updated. A failure is logged at error level and the loop continues
            // with the next owner.
            for (RemotePortConfig owner : dataspace.getOwners(key)) {
                try {
                    GatewayReverseMapPayload r;
                    if (dataspace.isLocal(owner)) {
                        r = localWarp == null ? null
                                : "write".equals(operation) ? localWarp.write(key, payload) : localWarp.delete(key, payload);
                    } else {
                        r = (GatewayReverseMapPayload) dataspace.callRemote(owner, operation, type, key, payload,
                                GatewayReverseMapPayload.class);
                    }
                    updated = true;
                    // Keeps the first non-null result among the owners that succeeded.
                    if (result == null) {
                        result = r;
                    }
                } catch (Exception e) {
                    failure = e;
                    LOG_RES.logger().errorString("Updating " + type + " " + key + " on " + owner + " failed: "
                            + e.getMessage());
                }
            }
            // Throws only when every owner failed. An empty owner list returns null.
            if (!updated && failure != null) {
                throw new IllegalStateException("Updating " + type + " " + key + " failed on every owner", failure);
            }
            return result;
        }
    }
}
