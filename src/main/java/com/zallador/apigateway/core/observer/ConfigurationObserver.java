package com.zallador.apigateway.core.observer;

/**
 * Observer interface for extended config properties updates
 */
public interface ConfigurationObserver {

	/**
	 * Receives one batch of property changes for a single config id. Implementations filter on
	 * getConfigId themselves.
	 */
	public void onUpdate(ConfigurationUpdateEvent configurationEvent);
}
