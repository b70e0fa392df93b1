/*
 * Reads port configurations by listener key or id, the primary port, all stored ports, and tells
 * whether a configuration is a port.
 */
package com.zallador.pg.config;

import com.zallador.apigateway.api.model.configuration.Configuration;
import java.util.Collection;

/**
 * Reads the port configurations of the gateway.
 */
public interface IPortManager {

    Configuration getPortByListenerKey(String listenerKey);

    Configuration getPrimaryPortFromStore();

    Collection<Configuration> getPortsFromStore();

    boolean isPortConfiguration(Configuration configuration);

    Configuration getPortFromStore(String configId);
}
