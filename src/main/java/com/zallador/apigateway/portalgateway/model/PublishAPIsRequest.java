/*
 * Names the APIs to publish, the target communities and the portal. The array accessors copy on
 * the way in and out, so this object and its callers never share an array, and a null stays null.
 */
package com.zallador.apigateway.portalgateway.model;

public class PublishAPIsRequest {
	
	private String[] communities;
	private String[] apis;
	private String portalId;

	public String[] getCommunities() {
		return communities == null ? null : communities.clone();
	}

	public void setCommunities(String[] communities) {
		this.communities = communities == null ? null : communities.clone();
	}

	public String[] getApis() {
		return apis == null ? null : apis.clone();
	}

	public void setApis(String[] apis) {
		this.apis = apis == null ? null : apis.clone();
	}


	public String getPortalId() {
		return portalId;
	}

	public void setPortalId(String portalId) {
		this.portalId = portalId;
	}

}
