/*
 * Holds the whitelist that IPFilter reads, fetched as a bean under BEAN_NAME. It maps lowercase
 * "resource_method" keys to allowed host names or IP addresses.
 */
package com.zallador.apigateway.is.rest;

import java.util.List;
import java.util.Map;

public class RestAPIWhitelistConfiguration {
	
	public static final String BEAN_NAME = "restAPIWhitelistConfig";
	
	public Map<String, List<String>> getWhitelistConfigMap() {
		return whitelistConfigMap;
	}

	public void setWhitelistConfigMap(Map<String, List<String>> whitelistConfigMap) {
		this.whitelistConfigMap = whitelistConfigMap;
	}

	private Map<String, List<String>> whitelistConfigMap;

}
