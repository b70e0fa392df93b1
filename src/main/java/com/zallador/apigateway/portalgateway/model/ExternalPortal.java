/*
 * Abstract, serializable base for an external portal's connection settings: tenant, endpoint URL,
 * username and password. Subclasses own the type value. Jackson reads that value to choose the
 * concrete class when deserializing.
 */
package com.zallador.apigateway.portalgateway.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * Omits null settings from serialized JSON, so an unset password or tenant produces no key at all.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.EXISTING_PROPERTY,
		property = "type",
		visible = true)
@JsonSubTypes({
		// "apiportal" is the only type name registered here, so JSON carrying any other type value
		// has no subclass to resolve to.
		@JsonSubTypes.Type(
				value = APIPortal.class,
				name = "apiportal") })
@ApiModel(
		value = "ExternalPortal",
		description = "This defines the API Portal configuration.")
public abstract class ExternalPortal implements Serializable {

	private static final long serialVersionUID = 2037197496778633136L;

	@ApiModelProperty(
			name = "endpointTenant",
			value = "API Portal tenant name.")
	private String endpointTenant;

	@ApiModelProperty(
			name = "endpointURL",
			value = "API Portal endpoint URL.")
	private String endpointURL;

	@ApiModelProperty(
			name = "endpointUsername",
			value = "API Portal username used by API Gateway to communicate.")
	private String endpointUsername;

	@ApiModelProperty(
			name = "endpointPassword",
			value = "Password for API Portal user used by API Gateway to access portal.")
	private String endpointPassword;

	public String getEndpointURL() {
		return endpointURL;
	}

	public void setEndpointURL(String endpointURL) {
		this.endpointURL = endpointURL;
	}

	public String getEndpointUsername() {
		return endpointUsername;
	}

	public void setEndpointUsername(String endpointUsername) {
		this.endpointUsername = endpointUsername;
	}

	public String getEndpointTenant() {
		return endpointTenant;
	}

	public void setEndpointTenant(String endpointTenant) {
		this.endpointTenant = endpointTenant;
	}

	// The type accessors are abstract so that each subclass holds its own discriminator field and
	// default.
	public abstract void setType(String type);

	public abstract String getType();

	public String getEndpointPassword() {
		return endpointPassword;
	}

	public void setEndpointPassword(String endpointPassword) {
		this.endpointPassword = endpointPassword;
	}

	@Override
	public String toString() {
		return "ExternalPortal [endpointTenant=" + endpointTenant + ", endpointURL=" + endpointURL
				+ ", endpointUsername=" + endpointUsername + ", endpointPassword=" + endpointPassword + "]";
	}

}
