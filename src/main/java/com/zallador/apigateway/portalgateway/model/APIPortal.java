/*
 * Concrete portal configuration whose type defaults to "apiportal", the name ExternalPortal maps
 * to this class when reading JSON.
 */
package com.zallador.apigateway.portalgateway.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(
		value = "APIPortal",
		description = "This defines the API portal configuration.")
public class APIPortal extends ExternalPortal {

	private static final long serialVersionUID = 8104403243284809395L;

	@ApiModelProperty(
			name = "type",
	        value = "API Portal type.")
	private String type = "apiportal";

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

}
