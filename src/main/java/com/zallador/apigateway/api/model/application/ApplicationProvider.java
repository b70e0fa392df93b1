/*
 * Fixed set of values for an Application's provider field.
 */
package com.zallador.apigateway.api.model.application;

public enum ApplicationProvider {
	APIPORTAL, CentraSite, APIGateway
}
