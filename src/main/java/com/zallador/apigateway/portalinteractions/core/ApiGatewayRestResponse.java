/*
 * Holds the status code, a copy of the body bytes and the portal response that produced them.
 */
package com.zallador.apigateway.portalinteractions.core;

import com.zallador.pg.response.APIPortalResponse;

public class ApiGatewayRestResponse {

	private int code;
	private byte[] data;
	private APIPortalResponse response;
	
	public ApiGatewayRestResponse(int code, byte[] data) {
		this.code = code;
		// A null body stays null; any other array is copied both in here and out in getData.
		this.data = data == null ? null : data.clone();
	}

	public int getCode() {
		return code;
	}

	public byte[] getData() {
		return data == null ? null : data.clone();
	}
	
	public APIPortalResponse getResponse(){
		return response;
		
	}
	
	public void setResponse(APIPortalResponse response){
		this.response = response;
		
	}
}
