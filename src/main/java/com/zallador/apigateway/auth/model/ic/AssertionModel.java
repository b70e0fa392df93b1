/*
 * Bean holding one IntegrationRes under the integration property, with plain getter and setter.
 */
package com.zallador.apigateway.auth.model.ic;

public class AssertionModel {
	private IntegrationRes integration;

	public IntegrationRes getIntegration() {
		return integration;
	}

	public void setIntegration(IntegrationRes integration) {
		this.integration = integration;
	}
}
