package com.zallador.pg.cluster.is;

import com.zallador.pg.cluster.Clusterable;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.cluster.ClusterManager;

/**
 * An implementation of the <code>Clusterable</code> for the IS Server.
 */
public class ISClusterManager implements Clusterable {

	public void init() {
		// Do nothing.
	}
	
	public boolean isClustered() {
		// Cluster awareness is asked of the server on every call and is never cached.
		return ClusterManager.isClusterAware();
	}

	public ClassLoader getServerClassLoader() {
		// The loader of the WmAPIGateway package is returned.
		return ServerClassLoader.getPackageLoader("WmAPIGateway");
	}

	public void shutdown() {
		// Do nothing.
	}

}
