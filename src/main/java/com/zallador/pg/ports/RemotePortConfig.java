package com.zallador.pg.ports;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A node (data center) of the dataspace ring: its name, the host and port its data warp listens on,
 * and, for the owner of a piece of data, which replica it holds (0 for the primary copy).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemotePortConfig {

    private String nodeName;

    private String host;

    private int port;

    private int replica;

    public RemotePortConfig() {
    }

    public RemotePortConfig(String nodeName, String host, int port, Integer replica) {
        this.nodeName = nodeName;
        this.host = host;
        this.port = port;
        this.replica = replica == null ? 0 : replica;
    }

    /**
     * @return the id of the node that holds data: its name, else "host:port"
     */
    public static String getHostId(RemotePortConfig node) {
        if (node == null) {
            return null;
        }
        return node.getNodeName() != null && !node.getNodeName().isEmpty() ? node.getNodeName()
                : node.getHost() + ":" + node.getPort();
    }

    /**
     * @return a copy of the node for the given replica number
     */
    public RemotePortConfig withReplica(int replicaNumber) {
        return new RemotePortConfig(nodeName, host, port, replicaNumber);
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getReplica() {
        return replica;
    }

    public void setReplica(int replica) {
        this.replica = replica;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RemotePortConfig)) {
            return false;
        }
        RemotePortConfig that = (RemotePortConfig) o;
        return port == that.port && replica == that.replica && Objects.equals(nodeName, that.nodeName)
                && Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeName, host, port, replica);
    }

    @Override
    public String toString() {
        return "RemotePortConfig{nodeName='" + nodeName + "', host='" + host + "', port=" + port + ", replica="
                + replica + "}";
    }
}
