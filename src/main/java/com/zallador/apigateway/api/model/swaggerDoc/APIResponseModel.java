/*
 * Documents the shape of a single API response for Swagger, with the API's details under api and
 * its status under responseStatus, as the ApiModelProperty annotations name them. Plain getter and
 * setter pairs let a serializer read and fill both fields, which stay null until set.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.api.model.ResponseStatus;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

//Documentation-only model for Swagger.
@ApiModel(value="APIResponseModel",description = "This model contains the basics details of an API.")
public class APIResponseModel {
	
	@ApiModelProperty(name = "api", value = "API details")
	APIResponseGetAPIs api;
	
	@ApiModelProperty(name = "responseStatus", value = "Response status")
	ResponseStatus responseStatus;
	
	public APIResponseGetAPIs getApi() {
		return api;
	}
	
	public ResponseStatus getResponseStatus() {
		return responseStatus;
	}
	
	public void setApi(APIResponseGetAPIs api) {
		this.api = api;
	}

	public void setResponseStatus(ResponseStatus responseStatus) {
		this.responseStatus = responseStatus;
	}
	
}
