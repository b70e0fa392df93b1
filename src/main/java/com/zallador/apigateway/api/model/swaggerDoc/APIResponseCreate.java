package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.api.model.GatewayAPI;

//Documentation-only model for Swagger; the getters return no data.
public class APIResponseCreate extends APIResponseDelete {
	
	/**Details of the API created. This element exists if API was created successfully.
	 */
	public GatewayAPI getApi() {
		// Always null; the method exists only so Swagger lists the api property.
		return null;
		
	}
	
}
