package com.zallador.pg;

import org.apache.axis2.context.ConfigurationContext;

/**
 * Gives the Axis2 configuration context the gateway runs on.
 */
public interface IConfigurationContextSupplier {

    ConfigurationContext getConfigurationContext();

    /**
     * @return the folder of the Axis2 client repository
     */
    String getAxisClientRepoPath();
}
