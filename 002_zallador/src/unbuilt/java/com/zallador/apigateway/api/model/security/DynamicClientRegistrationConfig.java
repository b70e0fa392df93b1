/*
 * Holds one client-registration request for an authorization server as a value object whose fields
 * are all final and are set once, either by the constructor or through the nested Builder. Jackson
 * builds instances from JSON through that Builder, whose with-prefixed methods match the JSON
 * property names, and leaves out null fields when it writes JSON. The constructor copies each
 * incoming collection into the object's own list, so a null collection becomes an empty list and
 * later changes to the caller's collection are not seen. It also picks a default refresh count
 * when refresh tokens are allowed but no count was given. The getters hand out the internal lists
 * themselves, so a caller that changes a returned list changes this object.
 */
package com.zallador.apigateway.api.model.security;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = DynamicClientRegistrationConfig.Builder.class)
public class DynamicClientRegistrationConfig implements Serializable {

	/**
	 * The getter for this field is marked to be ignored by Jackson, so it is neither written to
	 * JSON nor set by the Builder from JSON, only by code that calls withAuthServer directly.
	 */
	@ApiModelProperty(name = "authServer", value = "authorization server alias")
	private final String authServer;

	/**
	 * Never null, because it is created here and only filled by the constructor; an empty list is
	 * still written to JSON, since the NON_NULL rule drops only nulls.
	 */
	@ApiModelProperty(name = "allowedGrantTypes", value = "grant types to be allowed for this client")
	private final List<GrantType> allowedGrantTypes = new ArrayList<>();
	
	@ApiModelProperty(name = "applicationType", value = "type of the application")
	private final String applicationType;

	@ApiModelProperty(name = "clientType", value = "specifies whether the client is either public or confidential client")
	private final ClientType clientType;

	@ApiModelProperty(name = "clientId", value = "The client id")
	private final String clientId;

	@ApiModelProperty(name = "clientSecret", value = "The client secret")
	private final String clientSecret;
	
	@ApiModelProperty(name = "clientName", value = "The client name")
	private final String clientName;
	
	@ApiModelProperty(name = "clientVersion", value = "The client version")
	private final String clientVersion;
	
	@ApiModelProperty(name = "expirationInterval", value = "Token expiry time")
	private final String expirationInterval;
	
	@ApiModelProperty(name = "refreshCount", value = "The number of times token can be refreshed")
	private final String refreshCount;
	
	@ApiModelProperty(name = "scopes", value = "The scopes associated with this client")
	private final List<String> scopes = new ArrayList<>();

	@ApiModelProperty(name = "redirectUris", value = "The redirect uris")
	private final List<String> redirectUris = new ArrayList<>();

	public DynamicClientRegistrationConfig(final String authServer,
						  final ClientType clientType,
						  final Collection<GrantType> allowedGrantTypes,
						  final String applicationType,
						  final String clientId,
						  final String clientSecret,
						  final String clientName,
						  final String clientVersion,
						  final Collection<String> redirectUris,
						  final String expirationInterval,
						  final String refreshCount,
						  final Collection<String> scopes) {
		
		super();
		this.authServer = authServer;
		
		// A null argument leaves the list empty rather than null, which keeps getAllowedGrantTypes
		// and the refresh_token check below free of null checks; scopes and redirect URIs follow
		// the same rule.
		if (allowedGrantTypes != null) {
			this.allowedGrantTypes.addAll(allowedGrantTypes);
		}

		this.applicationType = applicationType;
		this.clientType = clientType;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		
		if (redirectUris != null) {
			this.redirectUris.addAll(redirectUris);
		}

		if (scopes != null) {
			this.scopes.addAll(scopes);
		}
		this.expirationInterval = expirationInterval;
		// This check has to run after allowedGrantTypes is filled. For example, grants [password,
		// refresh_token] with no count give "1", grants [refresh_token] with count "5" keep "5",
		// and grants [password] with no count stay null, so the count is left out of the JSON.
		if(refreshCount == null && this.allowedGrantTypes.contains(GrantType.refresh_token)){
			this.refreshCount = "1";
		}else{
			this.refreshCount = refreshCount;
		}
		this.clientName = clientName;
		this.clientVersion = clientVersion;
	}
	

	@JsonIgnore
	public String getAuthServer() {
		return authServer;
	}

	public List<GrantType> getAllowedGrantTypes() {
		return allowedGrantTypes;
	}

	public String getApplicationType() {
		return applicationType;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}
	
	public List<String> getRedirectUris() {
		return redirectUris;
	}

	public List<String> getScopes() {
		return scopes;
	}
	public String getExpirationInterval(){
		return expirationInterval;
	}

	public String getRefreshCount() { return refreshCount; }
	
	public String getClientName() {
		return clientName;
	}

	public String getClientVersion() {
		return clientVersion;
	}
	
	public ClientType getClientType() {
		return clientType;
	}

	public enum ClientType {
		PUBLIC,
		CONFIDENTIAL;
	}

	/**
	 * Jackson reads and writes these constants by name by default, so the lowercase names are also
	 * the literal JSON values, for example "client_credentials".
	 */
	public enum GrantType {
		authorization_code,
		password,
		client_credentials,
		refresh_token,
		implicit;
	}

	public enum ResponseType {
		code,
		token,
		id_token;
	}

	@JsonPOJOBuilder
	public static class Builder {
		private String authServer;
		private List<GrantType> allowedGrantTypes = new ArrayList<>();
		private String applicationType;
		private ClientType clientType;
		private String clientId;
		private String clientSecret;
		private String clientName;
		private String clientVersion;
		private List<String> redirectUris = new ArrayList<>();
		private String expirationInterval;
		private String refreshCount;
		private List<String> scopes = new ArrayList<>();
		
		public Builder() {

		}

		/**
		 * Starts a builder from an existing config so that only a few fields need to change; the
		 * lists are copied into the builder's own lists, so with-calls on the builder leave the
		 * source config untouched.
		 */
		public Builder(final DynamicClientRegistrationConfig config) {
			
			this.authServer = config.authServer;
			this.allowedGrantTypes.addAll(config.allowedGrantTypes);
			this.applicationType = config.applicationType;
			this.clientType = config.clientType;
			this.clientId = config.clientId;
			this.clientSecret = config.clientSecret;
			this.clientName = config.clientName;
			this.clientVersion = config.clientVersion;
			this.redirectUris.addAll(config.redirectUris);
			this.expirationInterval = config.expirationInterval;
			this.refreshCount = config.refreshCount;
			this.scopes.addAll(config.scopes);
		}

		public Builder withExpirationInterval(String expirationInterval){
			this.expirationInterval = expirationInterval;
			return this;
		}
		public Builder withRefreshCount(String refreshCount){
			this.refreshCount = refreshCount;
			return this;
		}
		@JsonIgnore
		public Builder withAuthServer(final String authServerName) {
			this.authServer = authServerName;
			return this;
		}

		public Builder withClientId(final String clientId) {
			this.clientId = clientId;
			return this;
		}

		public Builder withClientName(String clientName) {
			this.clientName = clientName;
			return this;
		}

		public Builder withClientVersion(String clientVersion) {
			this.clientVersion = clientVersion;
			return this;
		}
		
		public Builder withClientSecret(final String clientSecret) {
			this.clientSecret = clientSecret;
			return this;
		}

		/**
		 * A null argument keeps whatever the builder already holds, while a non-null one replaces
		 * it entirely, so passing an empty collection clears the grant types; withScopes and
		 * withRedirectUris behave the same way.
		 */
		public Builder withAllowedGrantTypes(final Collection<GrantType> allowedGrantTypes) {
			if (allowedGrantTypes != null) {
				this.allowedGrantTypes.clear();
				this.allowedGrantTypes.addAll(allowedGrantTypes);
			}
			return this;
		}
		
		public Builder withScopes(final Collection<String> scopes) {
			if (scopes != null) {
				this.scopes.clear();
				this.scopes.addAll(scopes);
			}
			return this;
		}
		
		public Builder withRedirectUris(final Collection<String> redirectUris) {
			if (redirectUris != null) {
				this.redirectUris.clear();
				this.redirectUris.addAll(redirectUris);
			}
			return this;
		}
		/**
		 * Maps three uppercase names to their lowercase forms and stores any other value
		 * unchanged: "WEB" becomes "web", "USER_AGENT_BASED" becomes "user-agent-based", and
		 * "web", "Web" or null are stored as given.
		 */
		public Builder withApplicationType(final String applicationType) {
			String application = applicationType;
			if("WEB".equals(applicationType))
				application = "web";
			else if("NATIVE".equals(applicationType))
				application = "native";
			else if("USER_AGENT_BASED".equals(applicationType))
				application = "user-agent-based";
			this.applicationType = application;
			return this;
		}

		public Builder withClientType(final ClientType clientType) {
			this.clientType = clientType;
			return this;
		}

		/**
		 * The constructor copies the builder's lists, so calling more with-methods and building
		 * again never alters a config that was built earlier; a refresh count is filled in here
		 * only when the builder has none and refresh_token is among the grant types.
		 */
		public DynamicClientRegistrationConfig build() {
			DynamicClientRegistrationConfig config = new DynamicClientRegistrationConfig(authServer,
					clientType,
					allowedGrantTypes,
					applicationType,
					clientId,
					clientSecret,
					clientName,
					clientVersion,
					redirectUris,
					expirationInterval,
					refreshCount,
					scopes);
			return config;
		}
	}
}
