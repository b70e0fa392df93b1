/*
 * Pairs a query parameter with the Xpath mapping it inherits. The constructor sets only the
 * parameter, so the Xpath must be set separately.
 */
package com.zallador.apigateway.api.model.rest.maping;

import com.zallador.apigateway.api.model.rest.QueryParameter;

public class MappedQueryParameter extends MappedParameters {

	private QueryParameter parameter;

	public MappedQueryParameter(QueryParameter path) {
		this.parameter = path;
	}

	public QueryParameter getParameter() {
		return parameter;
	}

	public void setParameter(QueryParameter parameter) {
		this.parameter = parameter;
	}

}
