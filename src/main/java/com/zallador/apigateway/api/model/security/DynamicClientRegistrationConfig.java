/*
 * Immutable settings for registering an OAuth client through dynamic client registration, read
 * from JSON through the nested Builder. The builder gathers values and turns enum-style
 * application type names into lower-case ones. build passes everything to the constructor, which
 * copies each collection into its own list and can fill in a default refresh count.
 * Builder(config) copies an existing config so chosen fields can be changed and rebuilt. The auth
 * server alias is neither read from nor written to JSON, so code must set it.
 */
package com.zallador.apigateway.api.model.security;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = DynamicClientRegistrationConfig.Builder.class)
@ApiModel(description = "Accepts the configurations to be set for the oauth client, when using Dynamic Client Registration")
public class DynamicClientRegistrationConfig implements Serializable{
	
	/**
	 * Jackson writes and reads enums by name() by default, so these lower-case names match the
	 * OAuth grant strings, such as "client_credentials", exactly.
	 */
	public enum GrantType{
	    authorization_code, password, client_credentials, refresh_token, implicit;
    }
	
	public enum ResponseType{
	    code, token, id_token;
    }

    public enum PKCEType{
        NOT_ENFORCED, ENFORCED, USE_GLOBAL_SETTING;

        public String getValue() {
            return name();
        }

        /**
         * Null maps to USE_GLOBAL_SETTING. Any other string must match a constant name exactly, or
         * valueOf throws IllegalArgumentException; for example, "enforced" fails.
         */
        public static PKCEType getPKCEType(String value) {
            return value == null ? USE_GLOBAL_SETTING : valueOf(value);
        }
    }
	
	public enum ClientType{
		PUBLIC, CONFIDENTIAL;
	}
	
	@ApiModelProperty(name="authServer", value="authorization server alias")
	private final String authServer;
	
	@ApiModelProperty(name="allowedGrantTypes", value="grant types to be allowed for this client")
	private final List<GrantType> allowedGrantTypes = new ArrayList<>();
	@ApiModelProperty(name="applicationType", value="type of the application")
	private final String applicationType;
	@ApiModelProperty(name="clientType", value="specifies whether the client is either public or confidential client")
	private final ClientType clientType;
	@ApiModelProperty(name="clientId", value="The client id")
	private final String clientId;
	@ApiModelProperty(name="clientSecret", value="The client secret")
	private final String clientSecret;
	@ApiModelProperty(name="clientName", value="The client name")
	private final String clientName;
	@ApiModelProperty(name="clientVersion", value="The client version")
	private final String clientVersion;
	@ApiModelProperty(name="expirationInterval", value="Token expiry time")
	private final String expirationInterval;
	@ApiModelProperty(name="refreshCount", value="The number of times token can be refreshed")
	private final String refreshCount;
	@ApiModelProperty(name="scopes", value="The scopes associated with this client")
	private final List<String> scopes = new ArrayList<>();
	@ApiModelProperty(name="redirectUris", value="The redirect uris")
	private final List<String> redirectUris = new ArrayList<>();
    @ApiModelProperty(name="pkceType", value="OAuth client level options to apply PKCE security, for the public clients using authorization code grant type. Applicable only for local auth server.")
    private PKCEType pkceType = PKCEType.USE_GLOBAL_SETTING;
	
	/**
	 * A null collection leaves the matching list empty. A given collection has its elements
	 * copied, so later changes to the caller's collection do not reach this object.
	 */
	public DynamicClientRegistrationConfig(String authServer, ClientType clientType, Collection<GrantType> allowedGrantTypes, String applicationType, String clientId, String clientSecret, String clientName, String clientVersion, Collection<String> redirectUris, String expirationInterval, String refreshCount, Collection<String> scopes, PKCEType pkceType) {
		this.authServer = authServer;
		if(allowedGrantTypes != null) {
			this.allowedGrantTypes.addAll(allowedGrantTypes);
		}
		
		this.applicationType = applicationType;
		this.clientType = clientType;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		if(redirectUris != null) {
			this.redirectUris.addAll(redirectUris);
		}
		if(scopes != null) {
			this.scopes.addAll(scopes);
		}
		this.expirationInterval = expirationInterval;
		// a client allowed to refresh tokens gets one refresh by default
		if(refreshCount == null && this.allowedGrantTypes.contains(GrantType.refresh_token)) {
			this.refreshCount = "1";
		}else {
			this.refreshCount = refreshCount;
		}
		this.clientName = clientName;
		this.clientVersion = clientVersion;
		this.pkceType = pkceType;
	}

	/**
	 * Hidden from JSON output, so the auth server alias is never written out.
	 */
	@JsonIgnore
	public String getAuthServer() {
		return authServer;
	}

	/**
	 * Returns the internal list itself, not a copy, so callers who change it change this object.
	 */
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
	
	public String getExpirationInterval() {
		return expirationInterval;
	}
	
	public String getRefreshCount() {
		return refreshCount;
	}
	
	public String getClientName() {
		return clientName;
	}
	
	public String getClientVersion() {
		return clientVersion;
	}
	
	public ClientType getClientType() {
		return clientType;
	}

	public PKCEType getPkceType() { return pkceType; }
	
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
        private PKCEType pkceType = PKCEType.USE_GLOBAL_SETTING;
		
		public Builder() {}
		/**
		 * Copies the lists element by element, so editing the builder does not change the source
		 * config.
		 */
		public Builder(DynamicClientRegistrationConfig config) {
			authServer = config.authServer;
			allowedGrantTypes.addAll(config.allowedGrantTypes);
			applicationType = config.applicationType;
			clientType = config.clientType;
			clientId = config.clientId;
			clientSecret = config.clientSecret;
			clientName = config.clientName;
			clientVersion = config.clientVersion;
			redirectUris.addAll(config.redirectUris);
			expirationInterval = config.expirationInterval;
			refreshCount = config.refreshCount;
			scopes.addAll(config.scopes);
			pkceType = config.pkceType;
		}
		
		public Builder withExpirationInterval(String expirationInterval) {
			this.expirationInterval = expirationInterval;
			return this;
		}
		
		public Builder withRefreshCount(String refreshCount) {
			this.refreshCount = refreshCount;
			return this;
		}
		
		@JsonIgnore
		public Builder withAuthServer(String authServer) {
			this.authServer = authServer;
			return this;
		}
		
		public Builder withClientId(String clientId) {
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
		
		public Builder withClientSecret(String clientSecret) {
			this.clientSecret = clientSecret;
			return this;
		}
		
		/**
		 * A null argument keeps the current list. An empty collection clears it. The same rule
		 * holds for withScopes and withRedirectUris.
		 */
		public Builder withAllowedGrantTypes(Collection<GrantType> allowedGrantTypes) {
			if(allowedGrantTypes != null) {
				this.allowedGrantTypes.clear();
				this.allowedGrantTypes.addAll(allowedGrantTypes);
			}
			return this;
		}
		
		public Builder withScopes(Collection<String> scopes) {
			if(scopes != null) {
				this.scopes.clear();
				this.scopes.addAll(scopes);
			}
			return this;
		}
		
		public Builder withRedirectUris(Collection<String> redirectUris) {
			if(redirectUris!=null) {
				this.redirectUris.clear();
				this.redirectUris.addAll(redirectUris);
			}
			return this;
		}
		
		/**
		 * Only the three exact upper-case names are changed. For example, "USER_AGENT_BASED"
		 * becomes "user-agent-based". Any other value, including "web", "Web" or null, is stored
		 * unchanged.
		 */
		public Builder withApplicationType(String applicationType) {
			// map enum-style names to their lower-case registration values
			if("WEB".equals(applicationType)){
				applicationType = "web";
			}else if("NATIVE".equals(applicationType)){
				applicationType = "native";
			}else if("USER_AGENT_BASED".equals(applicationType)){
				applicationType = "user-agent-based";
			}
			this.applicationType = applicationType;
			return this;
		}
		
		public Builder withClientType(ClientType clientType) {
			this.clientType = clientType;
			return this;
		}

        public Builder withPkceType(PKCEType pkceType) {
            this.pkceType = pkceType;
            return this;
        }

		/**
		 * The builder's lists are copied by the constructor, so calling builder methods after
		 * build does not affect the returned object. The refresh count default is applied inside
		 * the constructor at this point, not by the builder.
		 */
		public DynamicClientRegistrationConfig build() {
			return new DynamicClientRegistrationConfig(authServer, clientType, allowedGrantTypes, applicationType, clientId, clientSecret, clientName, clientVersion, redirectUris, expirationInterval, refreshCount, scopes, pkceType);
		}
	}

}
