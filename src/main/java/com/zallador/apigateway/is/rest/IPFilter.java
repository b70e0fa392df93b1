/*
 * Allows a REST call for a resource and method only if this server's host name, or the IP resolved
 * from it, is whitelisted for that pair, and enforces this only on cloud instances. The whitelist
 * comes from the RestAPIWhitelistConfiguration bean.
 */
package com.zallador.apigateway.is.rest;

import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.is.util.ISUtilitiesImpl;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.MethodType;
import com.webmethods.sc.LocalizedMessage;

import java.util.List;
import java.util.Map;

public class IPFilter {
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(IPFilter.class,  ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	
	
	/**
	 * Never returns false. The result is either true or a MethodNotAllowedException after an info
	 * log. For example, resource "APIs" with a method whose toString is "GET" looks up the key
	 * "apis_get".
	 */
	public static boolean isIPWhitelisted(String resource, MethodType method) throws MethodNotAllowedException {

		// On instances that are not cloud instances, no configuration is read and every call
		// passes.
		if (!CommonUtils.isCloudInstance()) {
			return true;
		}

		RestAPIWhitelistConfiguration whitelistConfiguration = (RestAPIWhitelistConfiguration) BeanConfigUtil.getInstance()
				.getBean(RestAPIWhitelistConfiguration.BEAN_NAME);
		Map<String, List<String>> configMap = whitelistConfiguration.getWhitelistConfigMap();

		// Get the whitelisted IP addresses from the configuration
		List<String> allowedIPs = configMap.get(resource.toLowerCase() + "_" + method.toString().toLowerCase());

		// Fetch the host name and IP address of this server
		String host = (new ISUtilitiesImpl()).getHost();
		String ipAddress = BaseCommonUtils.getIPFromHost(host);

		// Check whether the host name or IP address is whitelisted
		if (allowedIPs != null) {
			for (String ip : allowedIPs) {
				// The host name is matched ignoring case, while the resolved IP must match
				// exactly.
				if (ip.equalsIgnoreCase(host) || ip.equals(ipAddress)) {
					return true;
				}
			}
		}
		// A missing key and a list with no match both end here.
		LocalizedMessage msg = LOG_RES.newMessage("0300.0009", method.name(), resource);
		LOG_RES.logger().info("0300.0009", method.name(), resource);
		throw new MethodNotAllowedException(msg.getMessage());

	}

}
