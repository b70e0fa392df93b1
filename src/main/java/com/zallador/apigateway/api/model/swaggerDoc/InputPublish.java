/*
 * Declares the shape of a publish request as three getters for a portal gateway id, communities
 * and endpoints, with no stored state.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

public class InputPublish {
	public String getPortalGatewayId() {
		return null;
	}

	public String[] getCommunities() {
		return null;
	}

	public String[] getEndpoints() {
		return null;
	}

}
