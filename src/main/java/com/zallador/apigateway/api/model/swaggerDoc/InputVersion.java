/*
 * Declares a version-change request: a required new API version string and a retain-applications
 * flag, with no stored fields.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModelProperty;

public class InputVersion {

	@ApiModelProperty(required = true)
	public String getNewApiVersion() {
		return null;
	}

	public Boolean isRetainApplications() {
		return false;
	}

}
