/*
 * Carries four text values of one product, each reached only through its own getter and setter,
 * and has Jackson skip unknown JSON properties during binding instead of failing.
 */
package com.zallador.apigateway.cloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One product the cloud tenant subscribes to, as answered by the identity service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductDetail {

	/**
	 * No defaults are set, so any field absent from the input stays null.
	 */
	private String name;
	private String displayName;
	private String url;
	private String status;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
