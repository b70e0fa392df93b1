package com.zallador.apigateway.api.model.swaggerDoc;

//Documentation-only model for Swagger; the getters return no data.
public class APIResponseGetGlobalPolicies {
	
	
	/** Global policies of the API. */
	public String[] getGlobalPolicies() {
		// Unlike the other response models, this one does not extend APIResponseDelete.
		return null;
		
	}
	
}
