/*
 * Declares the operations on the dataspace settings. The listener config and the ring of remote
 * ports each have an update method that may throw, a getter, and a getter that takes a String key.
 * The mode is read with getMode and changed with activate.
 */
package com.zallador.pg.dataspace;

import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.spaces.ListenerConfig;
import com.zallador.pg.spaces.SimpleDataSpaceConfig;

import java.util.Collection;

/**
 * Manages the gateway's dataspace settings: the local listener, the ring of remote nodes and the
 * active mode.
 */
public interface IDataspaceManager {

    void updateListenerConfig(ListenerConfig listenerConfig) throws Exception;

    ListenerConfig getListenerConfig();

    ListenerConfig getListenerConfig(String key);

    void updateRingConfig(Collection<RemotePortConfig> remotes) throws Exception;

    Collection<RemotePortConfig> getRingConfig();

    Collection<RemotePortConfig> getRingConfig(String key);

    SimpleDataSpaceConfig.Mode getMode();

    void activate(SimpleDataSpaceConfig.Mode mode) throws Exception;

    SimpleDataSpaceConfig readActiveSDSConfig();

    /**
     * Returns a whole SimpleDataSpaceConfig, not just a name.
     */
    SimpleDataSpaceConfig generateNodeName();
}
