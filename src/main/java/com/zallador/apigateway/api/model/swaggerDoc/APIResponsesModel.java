/*
 * Documents a list response for Swagger, wrapping each API's entry as an APIResponseModel under
 * apiResponse. The setter stores the given list reference as it is, and the field stays null until
 * set.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

//Documentation-only model for Swagger.
@ApiModel(value="APIResponsesModel",description = "This model contains the basics details of all APIs.")
public class APIResponsesModel {
	
	@ApiModelProperty(name = "apiResponse", value = "API Response")
	List<APIResponseModel> apiResponse;

	public List<APIResponseModel> getApiResponse() {
		return apiResponse;
	}
	
	public void setApiResponse(List<APIResponseModel> apiResponse) {
		this.apiResponse = apiResponse;
	}

}
