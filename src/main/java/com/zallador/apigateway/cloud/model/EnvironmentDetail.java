package com.zallador.apigateway.cloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One environment of the cloud tenant, as answered by the identity service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnvironmentDetail {

	private String name;
	private String externalUrl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}
}
