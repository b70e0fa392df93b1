/*
 * Two modes for contacting an issuer; @JsonValue on toString makes Jackson write each constant as
 * its stored string, which matches the constant name.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.annotations.ApiModelProperty;

public enum IssuerCommunicationMode {

	NORMAL_CLIENT("NORMAL_CLIENT"), ACT_AS_DELEGATION("ACT_AS_DELEGATION");

	@ApiModelProperty(name = "issuerCommunicationMode", value = "Mode of communication to the STS")
	private final String issuerCommunicationMode;

	private IssuerCommunicationMode(String issuerCommunicationMode) {
		this.issuerCommunicationMode = issuerCommunicationMode;
	}

	@Override
	@JsonValue
	public String toString() {
		return issuerCommunicationMode;
	}

}
