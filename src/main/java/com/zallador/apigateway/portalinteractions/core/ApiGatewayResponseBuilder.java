/*
 * Turns an APIPortalResponse into an ApiGatewayRestResponse that carries the portal status code, a
 * copy of the response data, and the original response object for callers that need more than code
 * and bytes.
 */
package com.zallador.apigateway.portalinteractions.core;

import com.zallador.pg.response.APIPortalResponse;

public class ApiGatewayResponseBuilder {
	private APIPortalResponse response;

	public ApiGatewayResponseBuilder(APIPortalResponse response) {
		this.response = response;
	}

	/**
	 * Call once a response is set; the portal response's data goes in as is, or null when the
	 * portal returned none.
	 */
	public ApiGatewayRestResponse build() {
		ApiGatewayRestResponse apiResponse = null;
		if (response.getResponseData() != null) {
			apiResponse = new ApiGatewayRestResponse(response.getStatus(), response.getResponseData());
		} else {
			apiResponse = new ApiGatewayRestResponse(response.getStatus(), null);
		}
		apiResponse.setResponse(response);
		return apiResponse;
	}
}
