/*
 * A Parameter whose location is fixed to "header", which can follow a $ref to a header in the
 * components section.
 */
package com.zallador.apigateway.api.model.rest.openapi.component;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.rest.openapi.Components;
import com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter;
import com.zallador.apigateway.api.util.CommonUtils;

import java.util.Map;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Header extends Parameter {

	public Header() {
		setIn("header");
	}

	private static final String headerResponse = "#/components/headers/";

	/**
	 * If validateRef rejects the ref against the headers prefix, this header is returned.
	 * Otherwise the name after the prefix is looked up: "#/components/headers/X-Trace" looks up
	 * "X-Trace". The result is null when there is no headers map or no such entry.
	 */
	public Header resolveHeader(Components components) {
		String responseRef = get$ref();
		if (!CommonUtils.validateRef(responseRef, headerResponse, components)) {
			return this;
		}
		Map<String, Header> headers = components.getHeaders();
		if (headers == null)
			return null;
		else
			return headers.get(responseRef.substring(headerResponse.length()));
	}

}
