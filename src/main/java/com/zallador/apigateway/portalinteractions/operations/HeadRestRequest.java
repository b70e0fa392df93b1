package com.zallador.apigateway.portalinteractions.operations;

import com.zallador.apigateway.api.model.rest.MethodType;

/**
 * Sends a HEAD request (e.g. to find where the portal endpoint redirects) and wraps the portal
 * response; it runs the GET flow with the HEAD method.
 */
public class HeadRestRequest extends GetRestRequest {

	public HeadRestRequest() {
		this.type = MethodType.HEAD;
	}

	public HeadRestRequest(String uri) {
		this();
		this.uri = uri;
	}
}
