/*
 * Holds the mutable state of one API in a bulk publish: the gateway API object, its endpoint and
 * community lists, the SOAP publish setting, and two flags with a reason that record the result.
 * There is no logic; each setter stores the value or list reference it is given.
 */
package com.zallador.apigateway.portalgateway.model;

import java.util.List;
import com.zallador.apigateway.api.model.GatewayAPI;

/**
 * One API of a bulk publish to a portal: the API, its endpoints, the portal communities, and how the publish went.
 */
public class PortalAPI {

	private GatewayAPI gatewayAPI;
	private List<String> gatewayEndPoints;
	private List<String> communities;
	/**
	 * Stored as a plain string; nothing here checks it against a fixed set of values.
	 */
	private String pubSOAPMethods;
	private boolean published;
	/**
	 * Both flags start false and are independent; nothing here stops published and error from both
	 * being true.
	 */
	private boolean error;
	private String errorReason;

	public GatewayAPI getGatewayAPI() {
		return gatewayAPI;
	}

	public void setGatewayAPI(GatewayAPI gatewayAPI) {
		this.gatewayAPI = gatewayAPI;
	}

	public List<String> getGatewayEndPoints() {
		return gatewayEndPoints;
	}

	public void setGatewayEndPoints(List<String> gatewayEndPoints) {
		this.gatewayEndPoints = gatewayEndPoints;
	}

	public List<String> getCommunities() {
		return communities;
	}

	public void setCommunities(List<String> communities) {
		this.communities = communities;
	}

	public String getPubSOAPMethods() {
		return pubSOAPMethods;
	}

	public void setPubSOAPMethods(String pubSOAPMethods) {
		this.pubSOAPMethods = pubSOAPMethods;
	}

	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getErrorReason() {
		return errorReason;
	}

	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}
}
