// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.cluster;

/**
 * The host's cluster settings: cluster awareness from the System property
 * {@code watt.server.cluster.aware}, the Terracotta server URLs from {@code watt.server.cluster.tsaURLs}.
 * It counts as currently clustered when it is cluster aware and has server URLs.
 */
public final class ClusterManager {

    private ClusterManager() {
    }

    public static boolean isClusterAware() {
        return Boolean.getBoolean("watt.server.cluster.aware");
    }

    public static boolean isCurrentlyClustered() {
        return isClusterAware() && !getTsaURLs().trim().isEmpty();
    }

    public static String getTsaURLs() {
        return System.getProperty("watt.server.cluster.tsaURLs", "");
    }
}
