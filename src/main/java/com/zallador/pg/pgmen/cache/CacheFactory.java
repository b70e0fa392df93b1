package com.zallador.pg.pgmen.cache;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the caches of the policy engine and tells which hosts share them. This factory keeps
 * the caches in the memory of this node, which is the only member of its cluster.
 */
public class CacheFactory {

    private final String clusterName;

    public CacheFactory(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public CacheManager getCacheManager() {
        return CacheManager.instance();
    }

    /**
     * One entry per cluster member, with its "hostname" and "address"; here only this node.
     */
    public List<Map<String, String>> getClusterHosts() {
        List<Map<String, String>> hosts = new ArrayList<>();
        Map<String, String> host = new LinkedHashMap<>();
        try {
            InetAddress local = InetAddress.getLocalHost();
            host.put("hostname", local.getCanonicalHostName());
            host.put("address", local.getHostAddress());
        } catch (UnknownHostException e) {
            host.put("hostname", "localhost");
            host.put("address", "127.0.0.1");
        }
        host.put("nodeId", getCacheManager().getClusterUUID());
        hosts.add(host);
        return hosts;
    }
}
