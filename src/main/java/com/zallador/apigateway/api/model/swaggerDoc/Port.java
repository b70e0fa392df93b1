/*
 * Holds the settings and runtime state of one listener port as a plain data object, exposed to
 * generated API documentation through its Swagger annotation. Every field has a getter and setter
 * that read or write it directly, with no checks or conversion. The two host lists are the
 * exception: they are copied on the way in and on the way out. Most values are kept as strings
 * exactly as supplied; only the two port numbers are integers, and two fields are untyped objects.
 * No method depends on another being called first.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;

/**
 * The annotation gives the model name and description shown in the generated documentation; it has
 * no effect on the getters and setters.
 */
@ApiModel(value = "Port", description = "This defines the various fields that related to a particular port.")
public class Port {

	/**
	 * Boxed, so it is null until set and getPort can return null; a caller unboxing that result to
	 * int would then throw.
	 */
	private Integer port;
	private String protocol;
	private String pkg;
	/**
	 * Held as text rather than a boolean, so whatever value is set here is stored and returned
	 * unchanged; nothing in this class parses or validates it.
	 */
	private String enabled;
	private String key;
	private String uniqueID;
	private String portAlias;
	private String portDescription;
	private String factoryKey;
	private String configURL;
	private String provider;
	private String listenerType;
	private String clientAuth;
	/**
	 * Typed as Object, so any structure assigned is stored and returned as is, and readers must
	 * cast or inspect it themselves.
	 */
	private Object idProvider;
	private String ssl;
	private String maxQueue;
	private String keepAliveTimeout;
	private String threadPool;
	private String minThread;
	private String maxThread;
	private String threadPriority;
	private String usedThreadCount;
	/**
	 * Also boxed and null until set, and independent of the port field above.
	 */
	private Integer internalPort;
	private String curDelay;
	private String stepsize;
	private String suspended;
	/**
	 * Untyped like idProvider; the class does not constrain its shape.
	 */
	private Object jsseEnabledProtocols;
	private String status;
	private String listening;
	private String accessMode;
	private String hasAccessList;
	private String ipAccessMode;
	private String hasIPAccessList;
	private String hostAccessMode;
	/**
	 * Unlike the other fields, this list and hostDeny are never shared with callers, because both
	 * of their accessors copy them.
	 */
	private ArrayList<String> hostAllow;
	private ArrayList<String> hostDeny;
	
	
	public Integer getPort() {
		return port;
	}
	public void setPort(Integer port) {
		this.port = port;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getPkg() {
		return pkg;
	}
	public void setPkg(String pkg) {
		this.pkg = pkg;
	}
	public String getEnabled() {
		return enabled;
	}
	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getUniqueID() {
		return uniqueID;
	}
	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}
	public String getPortAlias() {
		return portAlias;
	}
	public void setPortAlias(String portAlias) {
		this.portAlias = portAlias;
	}
	public String getPortDescription() {
		return portDescription;
	}
	public void setPortDescription(String portDescription) {
		this.portDescription = portDescription;
	}
	public String getFactoryKey() {
		return factoryKey;
	}
	public void setFactoryKey(String factoryKey) {
		this.factoryKey = factoryKey;
	}
	public String getConfigURL() {
		return configURL;
	}
	public void setConfigURL(String configURL) {
		this.configURL = configURL;
	}
	public String getProvider() {
		return provider;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public String getListenerType() {
		return listenerType;
	}
	public void setListenerType(String listenerType) {
		this.listenerType = listenerType;
	}
	public String getClientAuth() {
		return clientAuth;
	}
	public void setClientAuth(String clientAuth) {
		this.clientAuth = clientAuth;
	}
	public Object getIdProvider() {
		return idProvider;
	}
	public void setIdProvider(Object idProvider) {
		this.idProvider = idProvider;
	}
	public String getSsl() {
		return ssl;
	}
	public void setSsl(String ssl) {
		this.ssl = ssl;
	}
	public String getMaxQueue() {
		return maxQueue;
	}
	public void setMaxQueue(String maxQueue) {
		this.maxQueue = maxQueue;
	}
	public String getKeepAliveTimeout() {
		return keepAliveTimeout;
	}
	public void setKeepAliveTimeout(String keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}
	public String getThreadPool() {
		return threadPool;
	}
	public void setThreadPool(String threadPool) {
		this.threadPool = threadPool;
	}
	public String getMinThread() {
		return minThread;
	}
	public void setMinThread(String minThread) {
		this.minThread = minThread;
	}
	public String getMaxThread() {
		return maxThread;
	}
	public void setMaxThread(String maxThread) {
		this.maxThread = maxThread;
	}
	public String getThreadPriority() {
		return threadPriority;
	}
	public void setThreadPriority(String threadPriority) {
		this.threadPriority = threadPriority;
	}
	public String getUsedThreadCount() {
		return usedThreadCount;
	}
	public void setUsedThreadCount(String usedThreadCount) {
		this.usedThreadCount = usedThreadCount;
	}
	public Integer getInternalPort() {
		return internalPort;
	}
	public void setInternalPort(Integer internalPort) {
		this.internalPort = internalPort;
	}
	public String getCurDelay() {
		return curDelay;
	}
	public void setCurDelay(String curDelay) {
		this.curDelay = curDelay;
	}
	public String getStepsize() {
		return stepsize;
	}
	public void setStepsize(String stepsize) {
		this.stepsize = stepsize;
	}
	public String getSuspended() {
		return suspended;
	}
	public void setSuspended(String suspended) {
		this.suspended = suspended;
	}
	public Object getJsseEnabledProtocols() {
		return jsseEnabledProtocols;
	}
	public void setJsseEnabledProtocols(Object jsseEnabledProtocols) {
		this.jsseEnabledProtocols = jsseEnabledProtocols;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getListening() {
		return listening;
	}
	public void setListening(String listening) {
		this.listening = listening;
	}
	public String getAccessMode() {
		return accessMode;
	}
	public void setAccessMode(String accessMode) {
		this.accessMode = accessMode;
	}
	public String getHasAccessList() {
		return hasAccessList;
	}
	public void setHasAccessList(String hasAccessList) {
		this.hasAccessList = hasAccessList;
	}
	public String getIpAccessMode() {
		return ipAccessMode;
	}
	public void setIpAccessMode(String ipAccessMode) {
		this.ipAccessMode = ipAccessMode;
	}
	public String getHasIPAccessList() {
		return hasIPAccessList;
	}
	public void setHasIPAccessList(String hasIPAccessList) {
		this.hasIPAccessList = hasIPAccessList;
	}
	public String getHostAccessMode() {
		return hostAccessMode;
	}
	public void setHostAccessMode(String hostAccessMode) {
		this.hostAccessMode = hostAccessMode;
	}
	/**
	 * Returns a new list on every call, so adding to or removing from the result leaves the stored
	 * list untouched. A null list is returned as null, not as an empty list. For example, two
	 * calls give two distinct but equal lists.
	 */
	public ArrayList<String> getHostAllow() {
		if (hostAllow != null) {
			return new ArrayList<String>(hostAllow);
		}
		return null;
	}
	/**
	 * Stores a copy of the list. A null argument resets the list to null.
	 */
	public void setHostAllow(ArrayList<String> hostAllow) {
		this.hostAllow = hostAllow == null ? null : new ArrayList<String>(hostAllow);
	}
	/**
	 * Copies on read the same way as getHostAllow, so edits to the returned list never reach this
	 * object, and null stays null.
	 */
	public ArrayList<String> getHostDeny() {
		if (hostDeny != null) {
			return new ArrayList<String>(hostDeny);
		}
		return null;
	}
	/**
	 * Follows the same copy-in rule as setHostAllow, including the reset to null on null.
	 */
	public void setHostDeny(ArrayList<String> hostDeny) {
		this.hostDeny = hostDeny == null ? null : new ArrayList<String>(hostDeny);
	}
	
	
	/**
	 * Reports only the port number, so two ports that differ in every other field print the same.
	 * For port 5555 the result is "port: 5555", and an unset port gives "port: null".
	 */
	@Override
	public String toString() {
		return "port: " + port;
	}	
}
