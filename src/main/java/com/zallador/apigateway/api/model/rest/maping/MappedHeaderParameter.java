/*
 * Pairs a header parameter with the Xpath mapping it inherits. The constructor sets only the
 * parameter, so the Xpath must be set separately.
 */
package com.zallador.apigateway.api.model.rest.maping;

import com.zallador.apigateway.api.model.rest.HeaderParameter;

public class MappedHeaderParameter extends MappedParameters {

	private HeaderParameter parameter;

	public MappedHeaderParameter(HeaderParameter path) {
		this.parameter = path;
	}

	public HeaderParameter getParameter() {
		return parameter;
	}

	public void setParameter(HeaderParameter parameter) {
		this.parameter = parameter;
	}
}
