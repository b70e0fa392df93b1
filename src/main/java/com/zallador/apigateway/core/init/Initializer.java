package com.zallador.apigateway.core.init;

/**
 * initialize may throw only unchecked exceptions.
 */
public interface Initializer {

	/**
	 * Initialize the Gateway; what this involves depends on the implementation.
	 * 
	 */
	void initialize() throws RuntimeException;
}
