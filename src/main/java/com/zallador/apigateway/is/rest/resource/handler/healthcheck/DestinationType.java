/*
 * Enumerates external destination kinds, each carrying the name used in health payloads. toString
 * returns that name, so string conversion and concatenation yield it.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

public enum DestinationType {

	CENTRASITE("centrasite"),
	API_PORTAL("api_portal"),
	SNMP("snmp"),
	EMAIL("email"),
	ELATSICSEARCH("elasticsearch"),
	ANALYTICS_DS("analytics_ds"),
	SERVICE_REGISTRY("service_registry"),
	AWS("AWS"),
	IS("IS");

	private final String name;

	private DestinationType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
