/*
 * Callbacks that each receive a protocol name when a port is enabled, disabled or deleted.
 */
package com.zallador.apigateway.core.serviceRegistry.listener;

public interface IServiceRegistryPortListener {

	public static final String BEAN_NAME = "serviceRegistryPortListener";

	void onEnablePort(String protocolName);

	void onDisablePort(String protocolName);

	void onDeletePort(String protocolName);


}
