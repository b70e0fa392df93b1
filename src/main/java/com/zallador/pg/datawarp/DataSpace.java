package com.zallador.pg.datawarp;

import java.util.List;

import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.warps.DataWarpReceiver;

/**
 * The data centers that share the gateway's runtime data, arranged as a ring: each key belongs to a
 * primary node and to the replicas that follow it on the ring.
 */
public interface DataSpace {

    DataSpaceConfig getConfig();

    /**
     * @return this node
     */
    RemotePortConfig getLocalNode();

    /**
     * @return the nodes that keep the key, the primary first; each with its replica number
     */
    List<RemotePortConfig> getOwners(String key);

    /**
     * @return true when the node is this node
     */
    boolean isLocal(RemotePortConfig node);

    /**
     * Makes the data of a type kept by this node reachable from the other nodes.
     */
    void registerReceiver(DataWarpReceiver receiver);

    /**
     * Runs an operation ("read", "write" or "delete") on the data of a type kept by another node.
     *
     * @return the result, read as resultClass
     * @throws Exception when the node cannot be reached or fails
     */
    Object callRemote(RemotePortConfig node, String operation, CacheableType type, String key, Object value,
            Class<?> resultClass) throws Exception;
}
