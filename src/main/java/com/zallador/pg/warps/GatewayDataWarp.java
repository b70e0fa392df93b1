/*
 * Gives, for one gateway entity type, a port that reads, writes and deletes entities on the nodes
 * the dataspace lists as owners of each key. A read first tries the cache while the key's lease is
 * still running. Otherwise it asks the owners in order and takes the first answer. A write goes to
 * every owner and stamps the entity with the primary node and that owner's replica number. A
 * delete clears the cache and lease, then goes to every owner. An owner that is this node uses the
 * store set by registerReceiver; the others go through dataspace.callRemote. Every port made by
 * getPort shares the lease map and the local store.
 */
package com.zallador.pg.warps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.MaskableEntity;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.ports.GatewayDataWarpPort;
import com.zallador.pg.ports.GatewayPortConfig;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.warps.local.LocalDataWarp;

/**
 * Spreads the gateway entities of one type over the dataspace: an entity is kept by the owners of its
 * key (the primary node and its replicas), this node's copy in its own store, the others through the
 * data warp. Entities read are cached here for the lease term.
 */
public class GatewayDataWarp {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(GatewayDataWarp.class,
            ILoggerProvider.LoggingFacility.DATASPACE);

    /**
     * Gives the cache for this entity type. It may be null or may throw; cache() then returns null
     * and the ports work without caching.
     */
    private final Function<CacheableType, GatewayCache<String, ?>> cacheSupplier;

    private final DataSpace dataspace;

    private final GatewayEntityType type;

    private final SecretsStore.Writer secretsWriter;

    /**
     * Time in milliseconds until which each key's cached copy may be served. For example, lease
     * 30000 and a write at time T store T+30000.
     */
    private final Map<String, Long> leases = new ConcurrentHashMap<String, Long>();

    /**
     * Term in milliseconds added to the current time whenever a value is cached. A change through
     * setLease only affects values cached afterwards.
     */
    private volatile long lease;

    /**
     * Volatile because registerReceiver may run on a different thread from the ports that read it.
     */
    private volatile LocalDataWarp localWarp;

    public GatewayDataWarp(Function<CacheableType, GatewayCache<String, ?>> cacheSupplier, DataSpace dataspace,
            GatewayEntityType type, long lease, SecretsStore.Writer secretsWriter) {
        this.cacheSupplier = cacheSupplier;
        this.dataspace = dataspace;
        this.type = type;
        this.lease = lease;
        this.secretsWriter = secretsWriter;
    }

    /**
     * Sets the store of the entities kept by a node; null stands for this node (the only one a store
     * can be given for).
     */
    public void registerReceiver(RemotePortConfig node, LocalDataWarp receiver) {
        // Only null or a node the dataspace judges local is accepted; a store given for any other
        // node is ignored without notice. The store is also registered with the dataspace itself.
        if (node == null || dataspace.isLocal(node)) {
            this.localWarp = receiver;
            dataspace.registerReceiver(receiver);
        }
    }

    public void setLease(long lease) {
        this.lease = lease;
    }

    public GatewayDataWarpPort getPort(GatewayPortConfig config) {
        // Each call makes a new port; the Port constructor turns a null entity class into
        // Object.class.
        return new Port(config.getEntityClass());
    }

    @SuppressWarnings("unchecked")
    private GatewayCache<String, Object> cache() {
        try {
            // Failing to get the cache is logged at debug level and treated as no cache, so reads
            // and writes still reach the owners.
            return cacheSupplier == null ? null : (GatewayCache<String, Object>) cacheSupplier.apply(type);
        } catch (RuntimeException e) {
            LOG_RES.logger().debugString(() -> "No cache for " + type + ": " + e.getMessage());
            return null;
        }
    }

    private class Port implements GatewayDataWarpPort {

        private final Class<?> entityClass;

        Port(Class<?> entityClass) {
            this.entityClass = entityClass == null ? Object.class : entityClass;
        }

        @Override
        public Object read(String key) {
            GatewayCache<String, Object> cache = cache();
            Long until = leases.get(key);
            // The cache is used only when a cache exists, the key has a lease and the lease ends
            // after now. A cache miss still falls through to the owners even while the lease runs.
            if (cache != null && until != null && until > System.currentTimeMillis()) {
                Object cached = cache.read(key);
                if (cached != null) {
                    return cached;
                }
            }
            Object value = null;
            boolean answered = false;
            // Owners are tried in the dataspace's order. The first owner that returns without an
            // exception ends the loop, even with null, so later owners are not asked.
            for (RemotePortConfig owner : dataspace.getOwners(key)) {
                try {
                    value = dataspace.isLocal(owner) ? (localWarp == null ? null : localWarp.read(key))
                            : dataspace.callRemote(owner, "read", type, key, null, entityClass);
                    answered = true;
                    break;
                } catch (Exception e) {
                    LOG_RES.logger().debugString(() -> "Reading " + type + " " + key + " from " + owner + " failed: "
                            + e.getMessage());
                }
            }
            // When every owner threw, or there were no owners, this node's own store is read
            // instead.
            if (!answered && localWarp != null) {
                value = localWarp.read(key);
            }
            // A value found refreshes both the cache and the lease. A null result evicts the key,
            // so an entity deleted elsewhere is no longer served from the cache.
            if (cache != null) {
                if (value != null) {
                    cache.write(key, value);
                    leases.put(key, System.currentTimeMillis() + lease);
                } else {
                    cache.remove(key);
                    leases.remove(key);
                }
            }
            return value;
        }

        @Override
        public Object write(String key, Object entity) {
            List<RemotePortConfig> owners = dataspace.getOwners(key);
            boolean secretsWritten = false;
            boolean stored = false;
            // Every owner gets the entity; a failure is logged at error level and the loop goes on
            // to the next owner.
            for (RemotePortConfig owner : owners) {
                // Before each owner's write, the entity records the first listed owner as primary,
                // together with the current owner's replica number. Only DistributedValue entities
                // are changed.
                setPrimaryNode(entity, owners.get(0), owner.getReplica());
                try {
                    if (dataspace.isLocal(owner)) {
                        if (localWarp != null) {
                            localWarp.write(key, entity);
                        }
                    } else {
                        // The secret of a maskable entity is written once, just before the first
                        // remote write, and only when at least one owner is remote.
                        if (!secretsWritten && secretsWriter != null && entity instanceof MaskableEntity) {
                            ((MaskableEntity) entity).writeSecret(secretsWriter);
                            secretsWritten = true;
                        }
                        dataspace.callRemote(owner, "write", type, key, entity, entityClass);
                    }
                    // Any owner that accepts counts, including a local owner when no store is
                    // registered.
                    stored = true;
                } catch (Exception e) {
                    LOG_RES.logger().errorString("Writing " + type + " " + key + " to " + owner + " failed: "
                            + e.getMessage());
                }
            }
            // Throws only when there are owners and every one of them failed. With no owners, the
            // entity goes only to the cache.
            if (!stored && !owners.isEmpty()) {
                throw new IllegalStateException("Writing " + type + " " + key + " failed on every owner");
            }
            // The cache is updated only after the owners, so a write that threw above leaves the
            // cache as it was.
            GatewayCache<String, Object> cache = cache();
            if (cache != null) {
                cache.write(key, entity);
                leases.put(key, System.currentTimeMillis() + lease);
            }
            return entity;
        }

        @Override
        public Object delete(String key) {
            // The cache entry and lease are cleared before the owners are called, so even if every
            // owner fails, the next read asks the owners.
            GatewayCache<String, Object> cache = cache();
            if (cache != null) {
                cache.remove(key);
            }
            leases.remove(key);
            Object deleted = null;
            boolean done = false;
            Exception failure = null;
            for (RemotePortConfig owner : dataspace.getOwners(key)) {
                try {
                    // A local delete passes null as the value, which removes the whole entry.
                    Object result = dataspace.isLocal(owner) ? (localWarp == null ? null : localWarp.delete(key, null))
                            : dataspace.callRemote(owner, "delete", type, key, null, entityClass);
                    done = true;
                    // Keeps the first non-null result, so an owner that answered null does not
                    // hide a later owner's deleted entity.
                    if (deleted == null) {
                        deleted = result;
                    }
                } catch (Exception e) {
                    failure = e;
                    LOG_RES.logger().errorString("Deleting " + type + " " + key + " on " + owner + " failed: "
                            + e.getMessage());
                }
            }
            // Throws only when no owner succeeded and at least one failed. An empty owner list
            // returns null.
            if (!done && failure != null) {
                throw new IllegalStateException("Deleting " + type + " " + key + " failed on every owner", failure);
            }
            return deleted;
        }
    }

    /**
     * The primary node is recorded by the host id that RemotePortConfig derives from the first
     * owner, paired with the replica number passed in.
     */
    private static void setPrimaryNode(Object entity, RemotePortConfig primary, int replica) {
        if (entity instanceof GatewayEntity.DistributedValue) {
            ((GatewayEntity.DistributedValue) entity).setPrimaryNode(
                    new GatewayEntity.DistributedValue.Node(RemotePortConfig.getHostId(primary), replica));
        }
    }
}
