// Stand-in for the host server's cluster query services (not served by any registry): only the services this project calls.
package com.wm.app.b2b.server;

import java.net.InetAddress;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Config;

/**
 * The host's cluster settings and members. The stand-in host is one server: it is in a cluster only when the setting
 * watt.server.cluster.aware says so, and then it is the cluster's only member.
 */
final class ClusterServices {

    private ClusterServices() {
    }

    static void register() {
        Service.register("wm.server.query", "getClusterSettings", ClusterServices::getClusterSettings);
        Service.register("wm.server", "getClusterNodes", ClusterServices::getClusterNodes);
    }

    // wm.server.query:getClusterSettings - answers clusterAware and clusterName.
    private static IData getClusterSettings(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        IDataUtil.put(cursor, "clusterAware", Config.getProperty("false", "watt.server.cluster.aware"));
        IDataUtil.put(cursor, "clusterName", Config.getProperty("", "watt.server.cluster.name"));
        cursor.destroy();
        return pipeline;
    }

    // wm.server:getClusterNodes - answers members, the addresses of the cluster's servers.
    private static IData getClusterNodes(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        IDataUtil.put(cursor, "members", new String[] {InetAddress.getLoopbackAddress().getHostAddress()});
        cursor.destroy();
        return pipeline;
    }
}
