package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.api.model.Version;

//Documentation-only model for Swagger; the getters return no data.
public class APIResponseGetAPI extends APIResponseCreate {

	/**
	 * Inherits apiId, responseStatus, errorReason and api from the parent documentation models.
	 */
	public Version[] getVersions() {
		return null;
	}
	
	/** List of web service endpoints. */
	public String[] getGatewayEndPoints() {
		return null;
		
	}
	
}
