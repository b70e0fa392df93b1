/*
 * Holds the cluster settings of a gateway node: whether it is clustered, the cluster name, the
 * session timeout, the action on startup failure, two ports, a port range and the host names of
 * the nodes. Every scalar setting, including the flag and the numbers, is a string, so nothing is
 * parsed or checked in this class and the JSON carries them quoted. Null fields are omitted when
 * the bean is serialized.
 */
package com.zallador.apigateway.api.model.swaggerDoc.is;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "ClusterInfo", description = "The cluster settings of API Gateway")
public class ClusterInfo {
	/**
	 * A string rather than a boolean, so readers must compare text to decide whether the node is
	 * clustered.
	 */
	@ApiModelProperty(value = "Whether the node is part of a cluster")
	private String clusterAware;

	@ApiModelProperty(value = "Name of the cluster")
	private String clusterName;

	@ApiModelProperty(value = "Session timeout of the cluster, in minutes")
	private String clusterSessTimeout;

	@ApiModelProperty(value = "What to do when the node cannot join the cluster at startup")
	private String actionOnStartupError;

	@ApiModelProperty(value = "Port used to discover the other nodes")
	private String discoveryPort;

	@ApiModelProperty(value = "Port used to talk to the other nodes")
	private String communicationPort;

	/**
	 * A count of ports, not an end port. Going by the description, with discoveryPort at 5701 and
	 * a range of 3, ports 5701, 5702 and 5703 would be tried.
	 */
	@ApiModelProperty(value = "Number of ports tried from the given ports on")
	private String portRange;

	@ApiModelProperty(value = "Host names of the nodes")
	private List<String> hostnames;

	public String getClusterAware() {
		return clusterAware;
	}

	public void setClusterAware(String clusterAware) {
		this.clusterAware = clusterAware;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getClusterSessTimeout() {
		return clusterSessTimeout;
	}

	public void setClusterSessTimeout(String clusterSessTimeout) {
		this.clusterSessTimeout = clusterSessTimeout;
	}

	public String getActionOnStartupError() {
		return actionOnStartupError;
	}

	public void setActionOnStartupError(String actionOnStartupError) {
		this.actionOnStartupError = actionOnStartupError;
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

	public String getPortRange() {
		return portRange;
	}

	public void setPortRange(String portRange) {
		this.portRange = portRange;
	}

	public List<String> getHostnames() {
		return hostnames;
	}

	/**
	 * The list is kept as given, not copied, so edits the caller makes afterwards show here.
	 */
	public void setHostnames(List<String> hostnames) {
		this.hostnames = hostnames;
	}
}
