/*
 * Builds the portal payload for a WSDL API from its referenced files. When the API is active, it
 * replaces the native endpoint address in that payload with the matching gateway endpoint of the
 * runtime service. The service is found through the API manager by the API's id and type. Any
 * failure while rewriting is wrapped in IllegalStateException.
 */
package com.zallador.apigateway.portalinteractions.publish;

import com.zallador.apigateway.api.model.Endpoint;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.service.Service;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class WsdlPayloadGenerator extends ApiPayloadGenerator {

	public WsdlPayloadGenerator(GatewayAPI api) {
		super(api);
	}

	@Override
	public String generatePayloadForApi() {
		String payload = null;

		Map<String, String> apiRefFiles = getApi().getReferencedFiles();
		// Only the last entry's value survives the loop; with no referenced files the payload
		// stays null, and the null checks below keep it that way.
		for (Map.Entry<String, String> entry : apiRefFiles.entrySet()) {
			payload = entry.getValue();

		}

		// change the endpoint.
		if (getApi().getIsActive()) {
			try {
				APIManager mgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");

				Service service = mgr.getRuntimeServiceProvider().getService(getApi().getId(),
						ServiceType.fromString(getApi().getType()));

				// Index 0 replaces a single native endpoint and index 1 replaces the https one of
				// two.
				String[] gatewayEndpoints = service.getGatewayEndpoints();

				// find out the native end point
				Set<Endpoint> nativeEndpoints = getApi().getNativeEndpoint();

				String nativeuri = "";
				// String.replace swaps every occurrence of the native URI, not just the first;
				// with zero or more than two native endpoints the payload is left unchanged.
				if (nativeEndpoints.size() == 1) {
					nativeuri = ((Endpoint) nativeEndpoints.toArray()[0]).getUri();
					if (payload != null) {
						payload = payload.replace(nativeuri, gatewayEndpoints[0]);
					}
				} else if (nativeEndpoints.size() == 2) {
					// Only the first endpoint whose URI starts with https is rewritten; if neither
					// does, nothing changes.
					for (Endpoint endpoint : nativeEndpoints) {
						if (endpoint.getUri().startsWith("https")) {
							nativeuri = endpoint.getUri();
							if (payload != null) {
								payload = payload.replace(nativeuri, gatewayEndpoints[1]);
							}
							break;
						}
					}

				}

				// Get the security definitions

				getSecurityDefsForApis();

			} catch (IOException e) {
				// Failures abort payload generation, so no partially rewritten payload is
				// returned.
				throw new IllegalStateException("Failed to rewrite WSDL endpoints for API " + getApi().getId(), e);
			} catch (Exception e) {
				// Other failures, such as an index past the end of the gateway endpoint array, are
				// wrapped the same way.
				throw new IllegalStateException("Failed to rewrite WSDL endpoints for API " + getApi().getId(), e);
			}
		}

		return payload;
	}

}
