/*
 * Lists the SOAP message optimization choices, each carrying a display label that serves as its
 * JSON value and as the key for lookup.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SOAPOptimizationType {
	NONE("None"), MTOM("MTOM"), SWA("SwA");

	private final String optimizationType;

	SOAPOptimizationType(final String optimizationType) {
		this.optimizationType = optimizationType;
	}

	@JsonValue
	@Override
	public String toString() {
		return optimizationType;
	}

	public static SOAPOptimizationType getSOAPOptimization(String soapOptimizationTyp) {
		for (SOAPOptimizationType soapOpt : SOAPOptimizationType.values()) {
			// Labels are matched case-insensitively, e.g. swa gives SWA; unknown or null input
			// returns null.
			if (soapOpt.toString().equalsIgnoreCase(soapOptimizationTyp)) {
				return soapOpt;
			}
		}
		return null;
	}
}
