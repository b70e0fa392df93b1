package com.zallador.apigateway.portalinteractions.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The portal's answer to a publish: the id of the created item.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PortalResponse {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
