/*
 * Checks that a provider web service endpoint alias exists on the server for a transport named
 * http, https or jms, in any letter case.
 */
package com.zallador.apigateway.is.validator;

import com.zallador.apigateway.core.validators.IWSEndpointAliasValidator;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.lang.websvc.WSEndpoint;

import org.apache.commons.lang.StringUtils;

public class WSEndpointAliasValidator implements IWSEndpointAliasValidator {

	@Override
	public boolean isValidProviderEndpointAlias(String endpointAlias, String transport) {
		// Returns false instead of throwing when input is blank, the transport is unknown or the
		// lookup throws any exception, so callers get only a yes or no.
		if(StringUtils.isEmpty(endpointAlias) || StringUtils.isEmpty(transport))
			return false;
		WSEndpoint.TransportInfo.TransportType ts = getTransportType(transport);
		if(ts != null) {
			try {
				WSEndpoint endpoint = WSEndpointManagerFacade.getProviderEndpoint(endpointAlias, ts);
				return endpoint != null;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}
	
	private WSEndpoint.TransportInfo.TransportType getTransportType(String transport) {
		if("http".equalsIgnoreCase(transport)) {
			return WSEndpoint.TransportInfo.TransportType.HTTP;
		} else if("https".equalsIgnoreCase(transport)) {
			return WSEndpoint.TransportInfo.TransportType.HTTPS;
		} else if("jms".equalsIgnoreCase(transport)) {
			return WSEndpoint.TransportInfo.TransportType.JMS;
		} else {
			return null;
		}
	}

}
