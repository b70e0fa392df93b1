/*
 * Holds the gateway's Ignite clustering settings as a mutable bean for JSON binding and Swagger
 * docs. It covers static host names with discovery and communication ports, a port range size, and
 * Kubernetes service and namespace names. Values are stored as given, with no checks or parsing.
 */
package com.zallador.apigateway.config.models;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Ignite", description = "Used to hold the information about the Ignite settings of an API Gateway cluster")
public class Ignite {

    /**
     * The Swagger name says hostNames, but the accessors are getHostnames and setHostnames.
     * Jackson's default bean naming therefore maps this field to the JSON property hostnames.
     */
    @ApiModelProperty(name = "hostNames", value = "comma-separated list of host names for Ignite clustering")
    private String hostnames;

    /**
     * Ports are kept as strings, so non-numeric text is accepted and stored unchanged.
     */
    @ApiModelProperty(name = "discoveryPort", value = "the discovery port for Ignite clustering")
    private String discoveryPort;

    @ApiModelProperty(name = "communicationPort", value = "the communication port for Ignite clustering")
    private String communicationPort;

    /**
     * A primitive int, unlike the string ports, so an absent value reads as 0 rather than null.
     */
    @ApiModelProperty(name = "portRange", value = "the size of the port ranges for Ignite clustering")
    private int portRange;

    @ApiModelProperty(name = "k8sServiceName", value = "the Kubernetes service name for Ignite clustering")
    private String k8sServiceName;

    @ApiModelProperty(name = "k8sNamespace", value = "the Kubernetes namespace name for Ignite clustering")
    private String k8sNamespace;


    public String getHostnames() {
        return hostnames;
    }

    public void setHostnames(String hostNames) {
        this.hostnames = hostNames;
    }

    public String getDiscoveryPort() {
        return discoveryPort;
    }

    public void setDiscoveryPort(String discoveryPort) {
        this.discoveryPort = discoveryPort;
    }

    public String getCommunicationPort() {
        return communicationPort;
    }

    public void setCommunicationPort(String communicationPort) {
        this.communicationPort = communicationPort;
    }

    public int getPortRange() {
        return portRange;
    }

    public void setPortRange(int portRange) {
        this.portRange = portRange;
    }

    public String getK8sServiceName() {
        return k8sServiceName;
    }

    public void setK8sServiceName(String k8sServiceName) {
        this.k8sServiceName = k8sServiceName;
    }

    public String getK8sNamespace() {
        return k8sNamespace;
    }

    public void setK8sNamespace(String k8sNamespace) {
        this.k8sNamespace = k8sNamespace;
    }

    @Override
    public String toString() {
        return "Ignite{" +
                "hostnames='" + hostnames + '\'' +
                ", discoveryPort='" + discoveryPort + '\'' +
                ", communicationPort='" + communicationPort + '\'' +
                ", portRange='" + portRange + '\'' +
                ", k8sServiceName='" + k8sServiceName + '\'' +
                ", k8sNamespace='" + k8sNamespace + '\'' +
                '}';
    }
}
