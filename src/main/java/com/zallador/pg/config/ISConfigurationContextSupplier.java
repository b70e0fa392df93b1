/*
 * Supplies the Axis2 configuration context and the client repository path by reading both from
 * static accessors on the server class.
 */
package com.zallador.pg.config;

import com.zallador.pg.IConfigurationContextSupplier;
import com.wm.app.b2b.server.Server;

import org.apache.axis2.context.ConfigurationContext;

/**
 * Represents the implementation of <code>IConfigurationContextSupplier</code> for IS.
 */
public class ISConfigurationContextSupplier implements IConfigurationContextSupplier {

	@Override
	public ConfigurationContext getConfigurationContext() {
		return Server.getAxisConfigContext();
	}

	@Override
	public String getAxisClientRepoPath() {
		return Server.getAxisRepoPath();
	}

}
