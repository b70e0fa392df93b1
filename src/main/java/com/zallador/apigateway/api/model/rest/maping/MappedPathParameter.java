/*
 * Pairs a path parameter with the Xpath mapping it inherits. The constructor sets only the
 * parameter, so the Xpath must be set separately.
 */
package com.zallador.apigateway.api.model.rest.maping;

import com.zallador.apigateway.api.model.rest.PathParameter;

public class MappedPathParameter extends MappedParameters {
	private PathParameter pathParameter;

	public MappedPathParameter(PathParameter path) {
		this.pathParameter = path;
	}

	public PathParameter getPathParameter() {
		return pathParameter;
	}

	public void setPathParameter(PathParameter pathParameter) {
		this.pathParameter = pathParameter;
	}

}
