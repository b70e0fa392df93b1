package com.zallador.pg.spaces;

import java.util.ArrayList;
import java.util.Collection;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zallador.pg.datawarp.DataSpaceConfig;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.warps.grpc.tls.RemotePortTLSConfig;

/**
 * The settings of a {@link SimpleDataSpace}: the listener of this node, the other nodes of the ring,
 * the mode, and the TLS settings read from the key stores.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleDataSpaceConfig extends DataSpaceConfig {

    /**
     * STANDALONE: this node keeps all the data itself; CLUSTER: the data is shared with the nodes of
     * the ring.
     */
    public enum Mode {
        STANDALONE, CLUSTER
    }

    private ListenerConfig local;

    private Collection<RemotePortConfig> remotes = new ArrayList<RemotePortConfig>();

    private Mode mode;

    @JsonIgnore
    private transient RemotePortTLSConfig tlsConfig;

    @Override
    public String getNodeName() {
        if (local == null || local.getListener() == null || local.getListener().getNodeName() == null
                || local.getListener().getNodeName().isEmpty()) {
            return "UNKNOWN";
        }
        return local.getListener().getNodeName();
    }

    public ListenerConfig getLocal() {
        return local;
    }

    public void setLocal(ListenerConfig local) {
        this.local = local;
    }

    public Collection<RemotePortConfig> getRemotes() {
        return remotes;
    }

    public void setRemotes(Collection<RemotePortConfig> remotes) {
        this.remotes = remotes == null ? new ArrayList<RemotePortConfig>() : remotes;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @JsonIgnore
    public RemotePortTLSConfig getTlsConfig() {
        return tlsConfig;
    }

    @JsonIgnore
    public void setTlsConfig(RemotePortTLSConfig tlsConfig) {
        this.tlsConfig = tlsConfig;
    }

    @Override
    public String toString() {
        return "SimpleDataSpaceConfig{mode=" + mode + ", local=" + local + ", remotes=" + remotes + "}";
    }
}
