package com.zallador.apigateway.portalinteractions.data;

import java.util.ArrayList;
import java.util.List;

/**
 * What an API (or package) was published to a portal with: the communities, the endpoints and the
 * SOAP publish flavour (REST, SOAP or BOTH).
 */
public class ApiPublishMetaData {

	private List<String> communities = new ArrayList<>();
	private List<String> endpoints = new ArrayList<>();
	private String pubSOAPMethods;

	public ApiPublishMetaData() {
		// Default constructor
	}

	public ApiPublishMetaData(List<String> communities, List<String> endpoints) {
		setCommunities(communities);
		setEndpoints(endpoints);
	}

	/** Never null: an unset list reads as empty. */
	public List<String> getCommunities() {
		return communities;
	}

	public void setCommunities(List<String> communities) {
		this.communities = communities == null ? new ArrayList<>() : communities;
	}

	/** Never null: an unset list reads as empty. */
	public List<String> getEndpoints() {
		return endpoints;
	}

	public void setEndpoints(List<String> endpoints) {
		this.endpoints = endpoints == null ? new ArrayList<>() : endpoints;
	}

	public String getPubSOAPMethods() {
		return pubSOAPMethods;
	}

	public void setPubSOAPMethods(String pubSOAPMethods) {
		this.pubSOAPMethods = pubSOAPMethods;
	}
}
