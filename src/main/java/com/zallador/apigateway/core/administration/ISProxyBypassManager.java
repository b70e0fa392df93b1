/*
 * Reads and saves the list of addresses that bypass the outbound proxy.
 */
package com.zallador.apigateway.core.administration;

import com.zallador.apigateway.api.model.administration.ProxyBypass;

public interface ISProxyBypassManager {
	String BEAN_NAME = "isProxyBypassManager";

	/**
	 * Names for the server query and admin services and their get and set settings operations, the
	 * key for the bypass address list, and the server property that holds it.
	 */
	String WM_SERVER_QUERY = "wm.server.query";
	String WM_SERVER_ADMIN = "wm.server.admin";
	String GET_SETTINGS = "getSettings";
	String SET_SETTINGS = "setSettings";
	String PROXY_SKIP_LIST = "proxyBypassAddresses";
	String IS_PROXY_SKIP_LIST = "watt.net.proxySkipList";

	//Get the proxy bypass(skip) List
    ProxyBypass getProxyBypassAddresses() throws Exception;
	
	//Save the proxy bypass(skip) List   
	void saveProxyBypassAddresses(ProxyBypass bypassSettings) throws Exception;

}
