/*
 * Places keys on a ring of nodes and keeps the cluster machinery behind that ring up to date.
 * activate is the one method that builds state. It stops the old detector and warp, normalises the
 * configuration, tries to start a new gRPC warp with every registered receiver, and creates a
 * DowntimeDetector over the remotes, which it starts only when the warp came up. getOwners hashes
 * a key with CRC32 onto the ring from getRing: this node plus the remotes the detector sees as
 * live, sorted by host id. Remote calls go through the current warp and fail when there is none.
 */
package com.zallador.pg.spaces;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.zip.CRC32;

import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.datawarp.DataSpaceProperties;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.warps.DataWarpReceiver;
import com.zallador.pg.warps.grpc.GRPCDataWarp;

/**
 * A dataspace of a fixed ring of nodes: this node and the remotes of the configuration, ordered by id.
 * A key belongs to the node its hash points to (the primary) and to the live nodes that follow it, up
 * to the replication factor. In STANDALONE mode (or without a listener) the ring is this node alone.
 */
public class SimpleDataSpace implements DataSpace {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(SimpleDataSpace.class,
            ILoggerProvider.LoggingFacility.DATASPACE);

    /**
     * Called by each activate in CLUSTER mode to build the warp; when it is null the dataspace
     * stays standalone.
     */
    private final Function<SimpleDataSpaceConfig, GRPCDataWarp> warpFactory;

    /**
     * Both handlers are handed unchanged to every DowntimeDetector that activate builds, so they
     * outlive configuration changes.
     */
    private final BiConsumer<Collection<RemotePortConfig>, RemotePortConfig> deadNodeHandler;

    private final BiConsumer<Collection<RemotePortConfig>, RemotePortConfig> newNodeHandler;

    private final DataSpaceProperties properties;

    /**
     * Keyed by the receiver type name, so a second receiver of the same type replaces the first;
     * activate registers all of them on each new warp.
     */
    private final Map<String, DataWarpReceiver> receivers = new ConcurrentHashMap<String, DataWarpReceiver>();

    /**
     * activate replaces these volatile fields, and they are read without the lock; readers copy
     * one to a local first so a single call sees one consistent value.
     */
    private volatile SimpleDataSpaceConfig config;

    private volatile GRPCDataWarp warp;

    private volatile DowntimeDetector detector;

    public SimpleDataSpace(SimpleDataSpaceConfig config, Function<SimpleDataSpaceConfig, GRPCDataWarp> warpFactory,
            BiConsumer<Collection<RemotePortConfig>, RemotePortConfig> deadNodeHandler,
            BiConsumer<Collection<RemotePortConfig>, RemotePortConfig> newNodeHandler, DataSpaceProperties properties) {
        this.warpFactory = warpFactory;
        this.deadNodeHandler = deadNodeHandler;
        this.newNodeHandler = newNodeHandler;
        // Missing properties fall back to the defaults, which supply the heartbeat interval and
        // the replication factor.
        this.properties = properties == null ? new DataSpaceProperties() : properties;
        try {
            activate(config);
        } catch (InterruptedException e) {
            // The constructor cannot throw InterruptedException, so it restores the thread's
            // interrupt flag for the caller to see.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public SimpleDataSpaceConfig getConfig() {
        return config;
    }

    public DowntimeDetector getDetector() {
        return detector;
    }

    public boolean isClustered() {
        // False in STANDALONE mode, and also in CLUSTER mode when the listener could not be
        // started.
        return warp != null;
    }

    /**
     * Applies a new configuration: the listener and heartbeats of the old one are stopped and, in
     * CLUSTER mode, those of the new one started.
     */
    public synchronized void activate(SimpleDataSpaceConfig newConfig) throws InterruptedException {
        // The detector is stopped before the warp, so no heartbeat round pings a warp that is
        // being stopped.
        if (detector != null) {
            detector.stop();
        }
        if (warp != null) {
            warp.stop();
        }
        // A null configuration becomes a default one, and a missing mode is set to STANDALONE on
        // the configuration object itself.
        this.config = newConfig == null ? new SimpleDataSpaceConfig() : newConfig;
        if (this.config.getMode() == null) {
            this.config.setMode(SimpleDataSpaceConfig.Mode.STANDALONE);
        }
        GRPCDataWarp newWarp = null;
        // All four conditions are needed; if any one is missing, newWarp stays null and the node
        // runs alone.
        if (this.config.getMode() == SimpleDataSpaceConfig.Mode.CLUSTER && this.config.getLocal() != null
                && this.config.getLocal().getListener() != null && warpFactory != null) {
            try {
                newWarp = warpFactory.apply(this.config);
                // Receivers registered before this call are carried over; later ones go through
                // registerReceiver, which takes the same lock.
                for (DataWarpReceiver receiver : receivers.values()) {
                    newWarp.register(receiver);
                }
                newWarp.start();
            } catch (Exception e) {
                // Any failure from the factory, register or start is logged and the half-started
                // warp is stopped, so activation falls back to standalone instead of throwing.
                LOG_RES.logger().errorStackTrace("Cannot start the dataspace listener; running standalone", e);
                if (newWarp != null) {
                    newWarp.stop();
                }
                newWarp = null;
            }
        }
        this.warp = newWarp;
        // A detector is always created, with an empty node list when there is no warp, so
        // getDetector does not return null once the constructor has run.
        this.detector = new DowntimeDetector(this.config.getNodeName(),
                newWarp == null ? new ArrayList<RemotePortConfig>() : this.config.getRemotes(), newWarp, deadNodeHandler,
                newNodeHandler);
        if (newWarp != null) {
            detector.start(properties.getHeartbeatIntervalInMillis());
        }
        LOG_RES.logger().debugString(() -> "Dataspace activated: " + this.config);
    }

    /**
     * Applies a new configuration received from another node.
     */
    public void activate(SimpleDataSpaceConfig newConfig, SimpleDataSpaceConfig oldConfig) throws InterruptedException {
        LOG_RES.logger().debugString(() -> "Dataspace configuration changed from " + oldConfig + " to " + newConfig);
        activate(newConfig);
    }

    @Override
    public RemotePortConfig getLocalNode() {
        // Reads config once so the node name and the listener come from the same configuration.
        SimpleDataSpaceConfig c = config;
        RemotePortConfig listener = c.getLocal() == null ? null : c.getLocal().getListener();
        if (listener == null) {
            // Without a listener the local node is built from the node name alone.
            return new RemotePortConfig(c.getNodeName(), null, 0, 0);
        }
        // The local node carries replica index 0, like the ring entries, and takes the
        // configuration's node name when the listener has none.
        RemotePortConfig local = listener.withReplica(0);
        if (local.getNodeName() == null) {
            local.setNodeName(c.getNodeName());
        }
        return local;
    }

    @Override
    public boolean isLocal(RemotePortConfig node) {
        // A null node counts as local; otherwise nodes are compared by host id only.
        return node == null || RemotePortConfig.getHostId(getLocalNode()).equals(RemotePortConfig.getHostId(node));
    }

    @Override
    public List<RemotePortConfig> getOwners(String key) {
        List<RemotePortConfig> result = new ArrayList<RemotePortConfig>();
        List<RemotePortConfig> ring = getRing();
        // When standalone or with no live remote, this node alone owns every key.
        if (ring.size() <= 1) {
            result.add(getLocalNode());
            return result;
        }
        CRC32 crc = new CRC32();
        crc.update(key.getBytes(StandardCharsets.UTF_8));
        // getValue is an unsigned 32-bit value held in a long, so the remainder fits in an int.
        // For example, a CRC of 1000000007 on a ring of 3 gives start 2; with a replication factor
        // of 2 the owners are ring[2] (replica 0) and ring[0] (replica 1).
        int start = (int) (crc.getValue() % ring.size());
        // A replication factor larger than the ring is capped at the ring size, and a factor of 0
        // or less yields an empty list.
        int copies = Math.min(properties.getReplicationFactor(), ring.size());
        for (int i = 0; i < ring.size() && result.size() < copies; i++) {
            RemotePortConfig node = ring.get((start + i) % ring.size());
            // The replica index is the node's position in the result, so the primary owner is
            // always 0.
            result.add(node.withReplica(result.size()));
        }
        return result;
    }

    /**
     * @return this node and the live remote nodes, ordered by id
     */
    private List<RemotePortConfig> getRing() {
        List<RemotePortConfig> ring = new ArrayList<RemotePortConfig>();
        ring.add(getLocalNode());
        DowntimeDetector d = detector;
        // Remotes count only while a warp exists and the detector reports them live, so owners
        // shift as nodes join or fail.
        if (warp != null && d != null) {
            for (RemotePortConfig remote : config.getRemotes()) {
                if (d.isLive(remote)) {
                    ring.add(remote.withReplica(0));
                }
            }
        }
        // Sorting by host id gives the same order on every node that sees the same live set, so
        // they compute the same owners.
        ring.sort(Comparator.comparing(RemotePortConfig::getHostId));
        return ring;
    }

    @Override
    public synchronized void registerReceiver(DataWarpReceiver receiver) {
        // Kept for later warps and also registered on the current one, if there is one.
        receivers.put(receiver.getType().name(), receiver);
        GRPCDataWarp w = warp;
        if (w != null) {
            w.register(receiver);
        }
    }

    @Override
    public Object callRemote(RemotePortConfig node, String operation, CacheableType type, String key, Object value,
            Class<?> resultClass) throws Exception {
        GRPCDataWarp w = warp;
        if (w == null) {
            // Without a warp there is no remote node to call, so callers must check isClustered or
            // catch this.
            throw new IllegalStateException("The dataspace runs standalone");
        }
        return w.call(node, operation, type, key, value, resultClass);
    }

    /** Stops the listener and the heartbeats. */
    public void shutdown() throws InterruptedException {
        // Uses the same stop order as activate: heartbeats first, then the listener.
        if (detector != null) {
            detector.stop();
        }
        if (warp != null) {
            warp.stop();
        }
    }

    @Override
    public String toString() {
        return "SimpleDataSpace[" + config + "]";
    }
}
