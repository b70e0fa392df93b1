/*
 * Health check whose result is always an error carrying a fixed message.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

public class AuthServersHealth extends AbstractHealthCheck {

	
	@Override
	public HealthResult checkHealth() {
		return new HealthErrorResult("to-do");
	}
}
