/*
 * Stored under the index pattern "gateway_{0}" with type "portalgateways", and Jackson leaves null
 * fields out of its JSON. The id is the key for everything derived from this object: the entity
 * id, the password store handles, and, in PortalGatewayPublisher, the portal UUID and the request
 * builder lookup. The visitor hook lets model walkers handle it alongside other gateway entities.
 */
package com.zallador.apigateway.portalgateway.model;

import java.io.Serializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

/**
 * A destination portal this gateway publishes to: the gateway's own address and credentials as the portal sees them, and the portal (externalPortal). refId is the provider id the portal gave it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "portalgateways")
public class PortalGateway implements Serializable, ModelAcceptVisitor<ModelVisitor>, GatewayEntity {

	private static final long serialVersionUID = 1L;

	/** Suffixes of the password store handles of the gateway password and the portal password. */
	public static final String GATEWAY_HANDLE_SUFFIX = "GATEWAY";
	public static final String PORTAL_HANDLE_SUFFIX = "APIPORTAL";

	/**
	 * PortalGatewayPublisher passes this to UUID.fromString, so an id that is not UUID text makes
	 * building the provider payload fail with IllegalArgumentException.
	 */
	@Id
	private String id;
	private String gatewayName;
	private String gatewayDescription;
	private String version;
	private String stageName;
	private String gatewayURL;
	private String gatewayUsername;
	/**
	 * PortalGatewayPublisher does not read this field; it reads the secret from the password store
	 * under the id plus "GATEWAY", written there as a literal rather than through
	 * GATEWAY_HANDLE_SUFFIX.
	 */
	private String gatewayPassword;
	private boolean published;
	/**
	 * Appended to the providers path for update, delete and read, so a null refId yields a path
	 * ending in "/null".
	 */
	private String refId;
	private ExternalPortal externalPortal;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getGatewayDescription() {
		return gatewayDescription;
	}

	public void setGatewayDescription(String gatewayDescription) {
		this.gatewayDescription = gatewayDescription;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getStageName() {
		return stageName;
	}

	public void setStageName(String stageName) {
		this.stageName = stageName;
	}

	public String getGatewayURL() {
		return gatewayURL;
	}

	public void setGatewayURL(String gatewayURL) {
		this.gatewayURL = gatewayURL;
	}

	public String getGatewayUsername() {
		return gatewayUsername;
	}

	public void setGatewayUsername(String gatewayUsername) {
		this.gatewayUsername = gatewayUsername;
	}

	public String getGatewayPassword() {
		return gatewayPassword;
	}

	public void setGatewayPassword(String gatewayPassword) {
		this.gatewayPassword = gatewayPassword;
	}

	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public ExternalPortal getExternalPortal() {
		return externalPortal;
	}

	public void setExternalPortal(ExternalPortal externalPortal) {
		this.externalPortal = externalPortal;
	}

	@Override
	public void accept(ModelVisitor v) throws Exception {
		// Overload resolution picks the visitor method for PortalGateway from the static type of
		// this.
		v.visit(this);
	}

	@JsonIgnore
	@Override
	public String getEntityId() {
		return getId();
	}

	/**
	 * Password store handle of the portal's password (the id followed by "APIPORTAL").
	 */
	@JsonIgnore
	public String getPassmanHandle() {
		// Plain concatenation: id "abc" gives "abcAPIPORTAL", and a null id gives "nullAPIPORTAL".
		// JsonIgnore keeps this derived value out of the JSON.
		return id + PORTAL_HANDLE_SUFFIX;
	}
}
