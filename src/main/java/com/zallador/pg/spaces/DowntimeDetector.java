package com.zallador.pg.spaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.warps.grpc.GRPCDataWarp;

/**
 * Watches the other nodes of the ring with heartbeats. A node whose heartbeat fails is "failing"; after
 * {@link #MAX_FAILURES} failures in a row it is dead and the dead node handler runs (with the nodes
 * left). A node that answers again, or that answers for the first time after this detector started,
 * is new and the new node handler runs (with its neighbours). Each heartbeat exchanges the gossip
 * vectors: the last time each node was heard of, directly or through another node.
 */
public class DowntimeDetector {

    public static final int MAX_FAILURES = 3;

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(DowntimeDetector.class,
            ILoggerProvider.LoggingFacility.DATASPACE);

    private final String localNodeName;

    private final List<RemotePortConfig> nodes;

    private final GRPCDataWarp warp;

    private final BiConsumer<Collection<RemotePortConfig>, RemotePortConfig> deadNodeHandler;

    private final BiConsumer<Collection<RemotePortConfig>, RemotePortConfig> newNodeHandler;

    private final Map<String, Long> gossipVector = new ConcurrentHashMap<String, Long>();

    private final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();

    private final Set<String> liveNodes = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private ScheduledExecutorService scheduler;

    public DowntimeDetector(String localNodeName, Collection<RemotePortConfig> nodes, GRPCDataWarp warp,
            BiConsumer<Collection<RemotePortConfig>, RemotePortConfig> deadNodeHandler,
            BiConsumer<Collection<RemotePortConfig>, RemotePortConfig> newNodeHandler) {
        this.localNodeName = localNodeName;
        this.nodes = nodes == null ? new ArrayList<RemotePortConfig>() : new ArrayList<RemotePortConfig>(nodes);
        this.warp = warp;
        this.deadNodeHandler = deadNodeHandler;
        this.newNodeHandler = newNodeHandler;
        if (localNodeName != null) {
            gossipVector.put(localNodeName, System.currentTimeMillis());
        }
        if (warp != null) {
            warp.setGossipVector(gossipVector);
        }
    }

    /**
     * Starts the heartbeats, one round per interval.
     */
    public synchronized void start(long intervalMillis) {
        if (scheduler != null || warp == null || nodes.isEmpty()) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "dataspace-downtime-detector");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleWithFixedDelay(this::check, 0L, intervalMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the heartbeats and waits (a little) for the running round to end.
     */
    public synchronized void stop() throws InterruptedException {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler.awaitTermination(5, TimeUnit.SECONDS);
            scheduler = null;
        }
    }

    /**
     * Runs one round of heartbeats.
     */
    public void check() {
        if (localNodeName != null) {
            gossipVector.put(localNodeName, System.currentTimeMillis());
        }
        for (RemotePortConfig node : nodes) {
            String id = RemotePortConfig.getHostId(node);
            try {
                Map<String, Long> remoteVector = warp.ping(node);
                gossipVector.put(id, System.currentTimeMillis());
                for (Map.Entry<String, Long> e : remoteVector.entrySet()) {
                    gossipVector.merge(e.getKey(), e.getValue(), Math::max);
                }
                failures.remove(id);
                if (liveNodes.add(id) && newNodeHandler != null) {
                    LOG_RES.logger().infoString("Dataspace node " + id + " is up");
                    newNodeHandler.accept(neighbours(node), node);
                }
            } catch (Exception e) {
                int count = failures.merge(id, 1, Integer::sum);
                LOG_RES.logger().debugString(() -> "Heartbeat to " + id + " failed (" + count + "): " + e.getMessage());
                if (count == MAX_FAILURES && liveNodes.remove(id) && deadNodeHandler != null) {
                    LOG_RES.logger().warnString("Dataspace node " + id + " is down");
                    deadNodeHandler.accept(others(node), node);
                } else if (count == MAX_FAILURES) {
                    liveNodes.remove(id);
                }
            }
        }
    }

    private Collection<RemotePortConfig> others(RemotePortConfig node) {
        List<RemotePortConfig> result = new ArrayList<RemotePortConfig>();
        for (RemotePortConfig n : nodes) {
            if (!n.equals(node) && liveNodes.contains(RemotePortConfig.getHostId(n))) {
                result.add(n);
            }
        }
        return result;
    }

    private Collection<RemotePortConfig> neighbours(RemotePortConfig node) {
        int idx = nodes.indexOf(node);
        Set<RemotePortConfig> result = new LinkedHashSet<RemotePortConfig>();
        if (idx >= 0 && nodes.size() > 1) {
            result.add(nodes.get((idx + nodes.size() - 1) % nodes.size()));
            result.add(nodes.get((idx + 1) % nodes.size()));
        }
        result.remove(node);
        return result;
    }

    /**
     * @return the other nodes of the ring
     */
    public Collection<RemotePortConfig> getNodes() {
        return Collections.unmodifiableList(nodes);
    }

    /**
     * @return the ids of the nodes that answer the heartbeats
     */
    public Collection<String> getLiveNodes() {
        return new ArrayList<String>(liveNodes);
    }

    /**
     * @return the ids of the nodes whose last heartbeats failed
     */
    public Collection<String> getFailedNodes() {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, Integer> e : failures.entrySet()) {
            if (e.getValue() > 0) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    /**
     * @return the last time (ms) each node was heard of, by node id
     */
    public Map<String, Long> getGossipVector() {
        return new HashMap<String, Long>(gossipVector);
    }

    public boolean isLive(RemotePortConfig node) {
        return liveNodes.contains(RemotePortConfig.getHostId(node));
    }
}
