/*
 * A HealthResult that is always RED, carrying an error message and optionally a JSON payload.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

public class HealthErrorResult extends HealthResult {

	public HealthErrorResult(Object jsonPayload, String errorMessage) {
		super(jsonPayload, errorMessage);
	}

	public HealthErrorResult(String errorMessage) {
		this(null, errorMessage);
	}

}
