/*
 * Builds a cluster persistence handler for each gateway entity type and reverse index type once,
 * caches it, and re-replicates stored data when nodes leave or join the ring. The singleton
 * constructor sets up a SimpleDataSpace over GRPC warps and gives it handleDeadNode and
 * handleNewNode as callbacks. Each callback is skipped during the warm-up window after creation.
 * Otherwise it queues a rehash that reads entries whose primary node is the affected DC from the
 * underlying factory's handlers and writes them again through the cluster handlers. Rehash futures
 * are kept in a shared list, and waitTillRehashDone blocks on that list.
 */
package com.zallador.apigateway.core.persistence.handlers.cluster;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.cache.ReverseMapEntry;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.cache.GatewayCacheConfig;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.DataspaceManager;
import com.zallador.apigateway.core.persistence.handlers.base.GatewayCacheFactory;
import com.zallador.apigateway.core.persistence.handlers.base.PersistenceHandlerFactory;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.IPersistenceHandlerFactory;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.dataspace.IDataspaceManager;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.datawarp.DataSpaceProperties;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.ports.LocalPortConfig;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.ports.ring.ActiveRingHeader;
import com.zallador.pg.spaces.SimpleDataSpace;
import com.zallador.pg.spaces.SimpleDataSpaceConfig;
import com.zallador.pg.warps.grpc.GRPCDataWarp;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

/**
 * This factory creates the cluster persistence handler that clusters the given default persistence handler across the
 * data centres.
 * 
 */
public class ClusterPersistenceHandlerFactory implements IPersistenceHandlerFactory {

    private static PGLoggingResources LOG_RES =
            new PGLoggingResources(ClusterPersistenceHandler.class, ILoggerProvider.LoggingFacility.DATASPACE);
    private DataSpaceProperties properties;
    private DataSpace dataSpace;
    /**
     * Keyed by both entity types and reverse index types, so the two getPersistenceHandler
     * overloads share one cache; holds ClusterPersistenceHandler or MultiClusterPersistenceHandler
     * values only.
     */
    private Map<CacheableType, PersistenceHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so waitTillRehashDone can remove entries while iterating, and rehash tasks
     * can add entries, without concurrent modification errors.
     */
    private List<Future> rehashFutures = new CopyOnWriteArrayList<>();
    Function<CacheableType, GatewayCache<String, ?>> cacheSupplier;
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile ClusterPersistenceHandlerFactory instance = null;
    private IPersistenceHandlerFactory factory;
    /**
     * Start of the warm-up window that the dead-node and new-node callbacks check.
     */
    private Instant creationTime;

    /**
     * Static and single-threaded, so rehash tasks from every instance run one at a time in
     * submission order.
     */
    private static ExecutorService rehashExecutor = Executors.newSingleThreadExecutor();

    private ClusterPersistenceHandlerFactory() {

        // Resolved lazily for each type, so caches are fetched from GatewayCacheFactory only when
        // a handler asks for them.
        this.cacheSupplier = t -> GatewayCacheFactory.getInstance().getCache(t);

        IDataspaceManager dsm =  (IDataspaceManager) BeanConfigUtil.getInstance().getBean("dataspaceManager");
        // Falls back to the DataspaceManager singleton when no "dataspaceManager" bean is
        // registered.
        if (dsm == null) {
            dsm = DataspaceManager.getInstance();
        }

        SimpleDataSpaceConfig config = dsm.readActiveSDSConfig();

        // A node name of "UNKNOWN" means none has been assigned yet, so a config with a generated
        // name replaces the one read.
        if (config.getNodeName().equals("UNKNOWN")) {
            config = dsm.generateNodeName();
        }
        // A config without a mode is run as STANDALONE.
        if (config.getMode() == null) {
            config.setMode(SimpleDataSpaceConfig.Mode.STANDALONE);
        }
        this.properties = new DataSpaceProperties();
        this.properties.registerObservers();
        // The dataspace builds a GRPC warp from each config's local listener and TLS settings and
        // calls back into this factory when a node dies or joins.
        final SimpleDataSpace sds =
                new SimpleDataSpace(config, c -> new GRPCDataWarp(c.getLocal().getListener(), c.getTlsConfig()),
                        this::handleDeadNode, this::handleNewNode, this.properties);

        this.dataSpace = sds;
        this.factory = (IPersistenceHandlerFactory) BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");

        // Runs after dataSpace and factory are set, because creating handlers reads the dataspace
        // config and node name.
        initializePersistenceHandlers();

        this.creationTime = Instant.now();
    }

    /**
     * Takes every collaborator ready-made, so it sets up no dataspace manager or node-change
     * callbacks of its own.
     */
    protected ClusterPersistenceHandlerFactory(final DataSpace dataSpace, final IPersistenceHandlerFactory factory,
                                               final DataSpaceProperties properties,
                                               final Function<CacheableType, GatewayCache<String, ?>> cacheSupplier) {
        this.cacheSupplier = cacheSupplier;
        this.dataSpace = dataSpace;
        this.properties = properties;
        this.factory = factory;

        initializePersistenceHandlers();

        this.creationTime = Instant.now();
    }

    private void initializePersistenceHandlers() {
        // Only local port configs whose type is a GatewayEntityType get a handler; computeIfAbsent
        // inside getPersistenceHandler stops duplicates.
        ActiveRingHeader.getAllLocalPortConfigs().stream().filter(l -> l.getType() instanceof GatewayEntityType)
                .map(l -> (GatewayEntityType) l.getType()).forEach(this::getPersistenceHandler);

        ActiveRingHeader.getClusterIndices().forEach(this::getPersistenceHandler);
    }

    public DataSpace getDataSpace() {
        return this.dataSpace;
    }

    public Function<CacheableType, GatewayCache<String, ?>> getCacheSupplier() {
        return cacheSupplier;
    }

    /**
     * The timeout applies to each future on its own, not to the whole wait; the first future that
     * times out ends the wait and leaves the rest pending.
     */
    public void waitTillRehashDone(final long timeOutInSeconds) {
        LOG_RES.logger().traceString(
                () -> "Waiting until the rehashing is completed for " + timeOutInSeconds + " seconds...");
        while (!rehashFutures.isEmpty()) {
            try {
                for (Future rehashFuture : rehashFutures) {
                    rehashFuture.get(timeOutInSeconds, TimeUnit.SECONDS);
                    // A future is removed only after it completes, so a timed-out or interrupted
                    // wait leaves it in the list for the next call.
                    rehashFutures.remove(rehashFuture);
                }
            } catch (InterruptedException e) {
                LOG_RES.logger().debugStackTrace("Interrupted while waiting for rehash to finish", e);
                Thread.currentThread().interrupt();
                return;
            } catch (TimeoutException e) {
                LOG_RES.logger().debugStackTrace("Timed out while waiting for rehash to finish", e);
                return;
            } catch (ExecutionException e) {
                LOG_RES.logger().debugStackTrace("Exception while waiting for rehash to finish", e);
                // After a failed task, every finished future is pruned and the loop starts over
                // with whatever is still running.
                rehashFutures.removeIf(Future::isDone);
            }
        }
    }

    protected void handleDeadNode(final Collection<RemotePortConfig> parents, final RemotePortConfig deadNode) {
        LOG_RES.logger().traceString(() -> "ClusterPersistenceHandlerFactory handleDeadNode invoked with deadNode: " + deadNode);

        // Node changes that arrive during warm-up are ignored; for example, with a warm-up of
        // 30000 ms, a dead node reported 10000 ms after creation is not rehashed.
        if (Duration.between(this.creationTime, Instant.now()).toMillis() < this.properties.getWarmupTimeInMillis()) {
            LOG_RES.logger()
                    .infoString("This removed/dead DC is still in startup phase and has not exceeded the warm up time. Hence, not rehashing data on: "
                            + deadNode);
            return;
        }

        // A separate short-lived thread does the warm-up sleep so that it does not block the
        // shared rehash executor.
        final ExecutorService warmupExecutor = Executors.newSingleThreadExecutor();
        this.rehashFutures.add(warmupExecutor.submit(() -> {
            try {
                LOG_RES.logger().traceString(() -> "Waiting for pg_Dataspace_WarmupTime of "
                        + this.properties.getWarmupTimeInMillis() / 1000L + " seconds for DCs to startup...");
                Thread.sleep(this.properties.getWarmupTimeInMillis());
            } catch (InterruptedException e) {
                LOG_RES.logger().debugStackTrace("Rehash thread interrupted", e);
                Thread.currentThread().interrupt();
            }

            // Queued only after the sleep; it first rehashes every replica whose primary was the
            // dead node, then only the parents' own replica entries.
            this.rehashFutures.add(rehashExecutor.submit(() -> {
                LOG_RES.logger().traceString(() -> "Re-hashing data on: " + deadNode);
                for (LocalPortConfig l : ActiveRingHeader.getAllLocalPortConfigs()) {
                    reHashGatewayEntity(l, deadNode, true);
                }
                for (ReverseIndexType r : ActiveRingHeader.getClusterIndices()) {
                    reHashGatewayEntity(r, deadNode, true);
                }
                LOG_RES.logger().traceString(() -> "Re-hashing data on the other DCs...");
                for (RemotePortConfig parent : parents) {
                    for (LocalPortConfig l : ActiveRingHeader.getAllLocalPortConfigs()) {
                        reHashGatewayEntity(l, parent, false);
                    }
                    for (ReverseIndexType r : ActiveRingHeader.getClusterIndices()) {
                        reHashGatewayEntity(r, parent, false);
                    }
                }
            }));
        }));
        // Shutting down only stops new submissions; the already-submitted sleep-and-queue task
        // still runs.
        warmupExecutor.shutdown();
    }

    protected void handleNewNode(final Collection<RemotePortConfig> neighbourNodes, final RemotePortConfig newNode) {
        LOG_RES.logger().traceString(() -> "ClusterPersistenceHandlerFactory handleNewNode invoked with newNode: " + newNode);

        if (Duration.between(this.creationTime, Instant.now()).toMillis() < this.properties.getWarmupTimeInMillis()) {
            LOG_RES.logger()
                    .infoString("This newly added DC is still in startup phase and has not exceeded the warm up time. Hence, not rehashing data on: "
                            + newNode);
            return;
        }

        this.rehashFutures.add(rehashExecutor.submit(() -> {
            // The outer task queues the real work behind itself on the same single thread, so the
            // rehash runs only after every task already queued there.
            this.rehashFutures.add(rehashExecutor.submit(() -> {
                try {
                    // New-node rehash uses each neighbour's replica number only, never all
                    // replicas.
                    for (RemotePortConfig neighbour : neighbourNodes) {
                        LOG_RES.logger().traceString(() -> "Re-hashing data on: " + neighbour);
                        for (LocalPortConfig l : ActiveRingHeader.getAllLocalPortConfigs()) {
                            reHashGatewayEntity(l, neighbour, false);
                        }
                        for (ReverseIndexType r : ActiveRingHeader.getClusterIndices()) {
                            reHashGatewayEntity(r, neighbour, false);
                        }
                    }
                } catch (Exception ex) {
                    LOG_RES.logger().errorString((ILogger.LazyDebugString) () -> "Exception while rehashing : " + ex.getMessage());
                    LOG_RES.logger().debugStackTrace("Exception details : ", ex);
                }
            }));
        }));
    }

    /**
     * Synchronized on the factory, so gateway and reverse-index rehashes never run at the same
     * time, even when the warm-up thread and the rehash executor overlap.
     */
    private synchronized void reHashGatewayEntity(final LocalPortConfig l, final RemotePortConfig primaryNode,
            final boolean allReplica) {
        LOG_RES.logger().debugString(() -> "Re-hashing gateway entity " + l.getType() + " on DC " + primaryNode
                + "with" + (allReplica ? "" : "out") + " replica.");
        final ObjectMapper mapper = new ObjectMapper();
        // Reads come from the underlying factory's handler, not from the cluster handler that
        // writes them back.
        final PersistenceHandler handler = this.factory.getPersistenceHandler((GatewayEntityType) l.getType());
        LOG_RES.logger().traceString(
                () -> "PersistenceHandler class " + (handler != null ? handler.getClass() : "null"));
        if (handler == null)
            return;
        final Map<String, String> query = new HashMap<>();
        // For example, a primary node whose replica is 2 with allReplica false gives a query on
        // the host id and replica "2"; with allReplica true only the host id is matched.
        query.put("primaryNode.hostId", RemotePortConfig.getHostId(primaryNode));
        if (!allReplica) {
            query.put("primaryNode.replica", Integer.toString(primaryNode.getReplica()));
        }
        LOG_RES.logger().traceString(() -> "Obtaining all gateway entities from the elasticsearch which match the query "
                + query.toString());
        final List<GatewayEntity> entities = handler.getAllByQuery(GatewayQueryHelper.buildKeyValueQuery(query));
        LOG_RES.logger().debugString(() -> "Re-hashing " + (entities != null ? entities.size() : 0)
                + " entries of type: " + l.getType() + " by persisting them in other DCs.");
        for (GatewayEntity obj : entities) {
            // Each entity is converted to the port's entity class and saved through the cluster
            // handler, which writes it through the data warp.
            getPersistenceHandler((GatewayEntityType) l.getType()).saveEntity(obj.getEntityId(),
                    mapper.convertValue(obj, l.getEntityClass()));
        }
    }

    private synchronized void reHashGatewayEntity(final ReverseIndexType r, final RemotePortConfig primaryNode,
            final boolean allReplica) {
        LOG_RES.logger().debugString(() -> "Re-hashing reverse map entity " + r.toString() + " on DC " + primaryNode
                + "with" + (allReplica ? "" : "out") + " replica.");
        final PersistenceHandler handler = this.factory.getPersistenceHandler(r);
        LOG_RES.logger().traceString(
                () -> "PersistenceHandler class " + (handler != null ? handler.getClass() : "null"));
        if (handler == null)
            return;
        final Map<String, String> query = new HashMap<>();
        // Reverse entries are stored together, so the query also filters on the index type name.
        query.put("type", r.name());
        query.put("primaryNode.hostId", RemotePortConfig.getHostId(primaryNode));
        if (!allReplica) {
            query.put("primaryNode.replica", Integer.toString(primaryNode.getReplica()));
        }
        LOG_RES.logger()
                .traceString(() -> "Obtaining all reverse map entities from the elasticsearch which match the query "
                        + query.toString());

        final List<ReverseMapEntry> entities = handler.getAllByQuery(GatewayQueryHelper.buildKeyValueQuery(query));

        LOG_RES.logger().traceString(() -> "Re-hashing " + (entities != null ? entities.size() : 0)
                + " entries of type: " + r + " by persisting them in other DCs.");
        for (ReverseMapEntry obj : entities) {
            // Each entry is re-added as a single key under its value through the multi-cluster
            // handler.
            getPersistenceHandler(r).addKeys(obj.getValue(), Collections.singletonList(obj.getKey()));
        }
    }

    /**
     * Lazily built on first call; the second null check inside the lock stops two threads from
     * both building an instance.
     */
    public static ClusterPersistenceHandlerFactory getInstance() {
        if (instance == null) {
            synchronized (ClusterPersistenceHandlerFactory.class) {
                if (instance == null) {
                    instance = new ClusterPersistenceHandlerFactory();
                }
            }
        }
        return instance;
    }

    @Override
    public PersistenceHandler.GatewayPersistenceHandler getPersistenceHandler(final GatewayEntityType type) {

        // The base handler is fetched on every call, but it is used only when no cluster handler
        // is cached for the type yet.
        final PersistenceHandler handler = PersistenceHandlerFactory.getInstance().getPersistenceHandler(type);

        // The entity class comes from the ring's local port config for the type, which must exist
        // when the handler is first built.
        return (PersistenceHandler.GatewayPersistenceHandler) this.handlers.computeIfAbsent(type,
                t -> new ClusterPersistenceHandler<>(this.dataSpace.getConfig().getNodeName(), this.cacheSupplier,
                        this.dataSpace, (GatewayEntityType) t,
                        ActiveRingHeader.getLocalPortConfig(type).getEntityClass(), handler));
    }

    public void updateLease() {

        // Pushes the dataspace's current lease term to every cached handler; any entry that is not
        // a ClusterPersistenceHandler is treated as a MultiClusterPersistenceHandler.
        this.handlers.values().forEach(h -> {
            if (h instanceof ClusterPersistenceHandler) {
                ((ClusterPersistenceHandler) h).setLease(this.dataSpace.getConfig().getLeaseTerm());
            } else {
                ((MultiClusterPersistenceHandler) h).setLease(this.dataSpace.getConfig().getLeaseTerm());
            }
        });
    }

    @Override
    public PersistenceHandler.MultiGatewayPersistenceHandler getPersistenceHandler(final ReverseIndexType type) {

        final PersistenceHandler.MultiGatewayPersistenceHandler handler =
                PersistenceHandlerFactory.getInstance().getPersistenceHandler(type);

        // Same per-type caching as the entity overload, producing a multi-key handler for a
        // reverse index.
        return (PersistenceHandler.MultiGatewayPersistenceHandler) this.handlers.computeIfAbsent(type, t -> new MultiClusterPersistenceHandler(
                this.cacheSupplier, this.dataSpace, (ReverseIndexType) t, handler));
    }

    @Override
    public <V extends GatewayEntity> IGatewayRepository<V> getRepository(GatewayEntityType entityType) {
        // No repositories come from this factory; callers always get null.
        return null;
    }

    @Override
    public GatewayCacheConfig createNewCacheConfig(final CacheableType type) {
        // No cache configs are created here; the result is always null.
        return null;
    }

    /**
     * Loading all entities does nothing for any type.
     */
    @Override
    public void loadAllEntities(CacheableType cacheableType) {
    }
}
