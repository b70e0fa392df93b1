package com.zallador.apigateway.api.model.swaggerDoc;

//Documentation-only model for Swagger; the getters return no data.
public class APIResponseFetchMetadata extends APIResponseDelete {
	
	/**Collection of data entries associated with a specific API*/
	public Object getPortalGatewayDataEntries() {
		// Typed as Object, so the documented schema shows no entry structure.
		return null;
		
	}
	
}
