/*
 * Holds the resource path and HTTP method used when talking to a service registry, keeping the
 * path non-null.
 */
package com.zallador.apigateway.api.model.alias;

import com.zallador.apigateway.api.model.rest.MethodType;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class ServiceRegistryCommunication implements Serializable {
	@ApiModelProperty(name = "path", value = "Resource path that will be appened with base endpoint while communicating with service registry")
	private String path = "";
	@ApiModelProperty(name = "httpMethod", value = "HttpMethod that is used while communicating with the service registry")
	private MethodType httpMethod;

	public String getPath() {
		return path;
	}

	public void setPath(final String path) {
		// A null path is ignored and keeps the previous value rather than clearing it.
		if (path == null) {
			return;
		}
		this.path = path;
	}

	public MethodType getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(final MethodType httpMethod) {
		this.httpMethod = httpMethod;
	}
}
