/*
 * Keeps a reverse index (key to set of ids) for one ReverseIndexType in step across data centres,
 * and holds a local cache of the same mapping. The constructor links a GatewayReverseMapDataWarp
 * to a LocalReverseMapDataWarp receiver; addKeys, getIds and deleteId then get a port from the
 * warp and write, read or delete single-id payloads per key. loadKeys, unloadId and addToIds
 * change only the local cache, through CacheAccessor operations on indexType. Query methods go to
 * the factory's handler for the same index type. Entity-level methods do nothing and return null
 * or empty.
 */
package com.zallador.apigateway.core.persistence.handlers.cluster;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.cache.ReverseMapEntry;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.core.persistence.handlers.base.CacheAccessor;
import com.zallador.apigateway.ds.ConcurrentHashSet;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.IPersistenceHandlerFactory;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.GatewayPortConfig;
import com.zallador.pg.ports.GatewayReverseMapDWPort;
import com.zallador.pg.ports.GatewayReverseMapPayload;
import com.zallador.pg.ports.LocalPortConfig;
import com.zallador.pg.warps.GatewayReverseMapDataWarp;
import com.zallador.pg.warps.local.LocalReverseMapDataWarp;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Persistence handler that works with data from multiple clusters.
 * The current implementation works only with the reverse index type.
 */
public class MultiClusterPersistenceHandler implements PersistenceHandler.MultiGatewayPersistenceHandler<String, ReverseMapEntry> {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(MultiClusterPersistenceHandler.class, ILoggerProvider.LoggingFacility.DATASPACE);
    
    private static final ILogger LOGGER = LOG_RES.logger();
    
    /**
     * The one index type this handler serves: it picks the port config, the factory handler used
     * for queries, and the cache that CacheAccessor operations run against.
     */
    private ReverseIndexType indexType = null;
    private GatewayReverseMapDataWarp warp;
    private LocalReverseMapDataWarp localWarp;
    private GatewayPortConfig config;
    
    public MultiClusterPersistenceHandler(Function<CacheableType, GatewayCache<String, ?>> cacheSupplier, 
            DataSpace dataspace, ReverseIndexType reverseIndexType, 
            PersistenceHandler.MultiGatewayPersistenceHandler<String, GatewayReverseMapPayload> persistenceHandler) {
        // indexType must be set before the warps and config are built, because localWarp and
        // config read it on the next lines.
        this.indexType = reverseIndexType;
        warp = new GatewayReverseMapDataWarp(cacheSupplier, dataspace, reverseIndexType);
        localWarp = new LocalReverseMapDataWarp(new LocalPortConfig(indexType, GatewayReverseMapPayload.class), persistenceHandler, dataspace.getConfig().getLeaseTerm());
        // Registers localWarp as a receiver on warp; the starting lease is the dataspace's
        // configured lease term until setLease changes it.
        warp.registerReceiver(null, localWarp);
        config = new GatewayPortConfig(indexType, GatewayReverseMapPayload.class);
    }
    
    /**
     * Sets the lease on both the local receiver and the remote warp so the two use the same term.
     */
    public void setLease(long lease) {
        LOGGER.traceString(() -> "Setting the lease time for the server and client as " + lease);
        localWarp.setLease(lease);
        warp.setLease(lease);
    }
    
    /**
     * keys, getEntity, saveEntity and deleteEntity touch neither the warp nor the cache; they
     * return an empty list or null.
     */
    @Override
    public Collection<String> keys() {
        return Collections.emptyList();
    }

    @Override
    public ReverseMapEntry getEntity(String key) {
        return null;
    }

    @Override
    public ReverseMapEntry saveEntity(String key, ReverseMapEntry value) {
        return null;
    }

    @Override
    public ReverseMapEntry deleteEntity(String key) {
        return null;
    }

    @Override
    public PersistenceHandler.EntityInitializer<ReverseMapEntry> getInitializer() {
        // Do nothing
        return null;
    }

    public void setInitializer(PersistenceHandler.EntityInitializer<ReverseMapEntry> initializer) {
        // Do nothing
    }

    public void setRepository(IGatewayRepository<ReverseMapEntry> repository) {
        // Do nothing
    }

    @Override
    public List<ReverseMapEntry> getAllByQuery(GatewayQuery.RootQuery<ReverseMapEntry> rootQuery) {
        // The factory bean is looked up on every call, and the query runs on that factory's
        // handler for this handler's index type.
        IPersistenceHandlerFactory factory = (IPersistenceHandlerFactory) BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");
        return factory.getPersistenceHandler(indexType).getAllByQuery(rootQuery);
    }

    public void deleteByQuery(GatewayQuery.RootQuery<Void> rootQuery) {
        IPersistenceHandlerFactory factory = (IPersistenceHandlerFactory) BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");
        // Each matching entry is read with its value as the id and its key as the reverse-map key.
        // A null or empty result returns without deleting anything.
        List<ReverseMapEntry> entries = factory.getPersistenceHandler(indexType).getAllByQuery(rootQuery);
        if (entries == null || entries.isEmpty())
            return;
        // Deletes one key per call; for example an entry with key "k1" and value "id7" becomes
        // deleteId("id7", ["k1"]).
        for (ReverseMapEntry entry : entries)
            this.deleteId(entry.getValue(), Collections.singletonList(entry.getKey()));
    }

    @Override
    public void addKeys(String id, Collection<String> keys) {
        LOGGER.traceString(() -> "Adding the keys for the reverse map (" + this.indexType + ") with key " + id + 
                " to the cache and other DCs.");
        GatewayReverseMapDWPort port = warp.getPort(config);
        if (port == null)
            return;
        // Writes one payload per key, each holding only this id; if the warp has no port for the
        // config, nothing is written and no error is raised.
        keys.stream().forEach(k -> port.write(k, new GatewayReverseMapPayload(ConcurrentHashSet.newSet(id))));
    }
    
    public void addKeys(String id, Collection<String> keys, GatewayEntity.DistributedValue.Node primaryNode) {
        // Not supported
    }
    
    @Override
    public void addToIds(String key, String id) {
        addToCache(key, id);
    }
    
    @Override
    public Collection<String> getIds(String key) {
        GatewayReverseMapDWPort port = warp.getPort(config);
        if (port == null)
            return null;
        GatewayReverseMapPayload payload = port.read(key);
        // Returns null, not an empty collection, when there is no port or no payload for the key.
        return (payload != null) ? payload.getIds() : null;
    }
    
    @Override
    public Collection<String> getKeys(String id) {
        // Not supported
        return Collections.emptyList();
    }
    
    @Override
    public void deleteId(String id, Collection<String> keys) {
        GatewayReverseMapDWPort port = warp.getPort(config);
        if (port == null)
            return;
        // Sends a delete of a one-id payload for each key; with no port this returns silently, and
        // the local cache is left unchanged.
        keys.stream().forEach(k -> port.delete(k, new GatewayReverseMapPayload(ConcurrentHashSet.newSet(id))));
    }
        
    @Override
    public void loadKeys(String id, Collection<String> keys) {
        // Fills only the local cache, one addToCache per key, without writing to the other data
        // centres.
        keys.stream().forEach(k -> addToCache(k, id));
    }
    
    @Override
    public void unloadId(String id, Collection<String> keys) {
        // Removes the id from the local cache for each key; nothing is deleted through the warp.
        keys.stream().forEach(k -> unload(k, id));
    }
    
    public void addToCache(String key, String id) {
        LOGGER.traceString(() -> "Adding " + id + " to the cache with key " + key);
        // computeIfAbsent returns the set already stored under the key, or stores a new empty
        // concurrent set and returns it.
        CacheAccessor.CacheOperation<String, Set<String>, Set<String>> op = cache -> cache.computeIfAbsent(key, k -> new ConcurrentHashSet());
        Collection<String> ids;
        // Adds the id, then fetches the set again and repeats while the cache holds a different
        // set instance. If the set was replaced between the two reads, the id is added to the
        // newer set as well.
        do {
            ids = op.perform(indexType, 3);
            ids.add(id);
        } while (op.perform(indexType, 3) != ids);
    }
    
    public void unload(String key, String id) {
        LOGGER.traceString(() -> "Removing " + id + " from the cache with key " + key);
        // On a cache miss, the read falls back to cacheMissReader, which loads the set from the
        // other data centres.
        CacheAccessor.CacheOperation<String, Set<String>, Set<String>> op = cache -> cache.read(key, cacheMissReader);
        Set<String> ids = op.perform(indexType, 3);
        // A null result means there is nothing to remove.
        if(ids == null)
            return;
        ids.remove(id);
        // Runs removeIf with the key and an empty set only after the id has been removed from the
        // stored set.
        CacheAccessor.CacheVoidOperation<String, Set<String>> removeOp = cache -> cache.removeIf(key, Collections.emptySet());
        removeOp.perform(indexType, 3);
    }
    
    
    /**
     * Cache-miss loader: copies the remote payload's ids into a new concurrent set. It returns an
     * empty set when there is no port, no payload or no ids, so callers get a set and never null.
     */
    private GatewayCache.Reader<String, Set<String>> cacheMissReader =  key -> {
        LOGGER.traceString(() -> "The key could not be obtained from the cache. Hence, reading " + key + " from the other DCs.");
        GatewayReverseMapDWPort port = warp.getPort(config);
        if (port == null)
            return new ConcurrentHashSet<>();
        GatewayReverseMapPayload payload = port.read(key);
        if (payload != null && payload.getIds() != null) {
            ConcurrentHashSet<String> newSet = new ConcurrentHashSet<>();
            newSet.addAll(payload.getIds());
            return newSet;
        }
        return new ConcurrentHashSet<>();
    }; 
}
