/*
 * Groups an OAuth2 client's id and secret with its client settings, token settings and scope names
 * into one holder whose fields are fixed after construction. Each getter returns the stored
 * reference as given.
 */
package com.zallador.apigateway.api.model.application;

import java.util.Collection;

public class OAuth2Client {
	
	private final OAuth2ClientConfig clientConfig;
	private final OAuth2TokenConfig tokenConfig;
	private final String clientId;
	private final String clientSecret;
	private final Collection<String> scopeNames;
	
	public OAuth2Client(String clientId, String secret, OAuth2ClientConfig clientConfig, OAuth2TokenConfig tokenConfig, Collection<String> scopeNames) {
		this.clientId = clientId;
		this.clientSecret = secret;
		this.clientConfig = clientConfig;
		this.tokenConfig = tokenConfig;
		this.scopeNames = scopeNames;
	}

	public OAuth2ClientConfig getClientConfig() {
		return clientConfig;
	}

	public OAuth2TokenConfig getTokenConfig() {
		return tokenConfig;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	/**
	 * Returns the collection the caller passed in, not a copy, so changes made through it alter
	 * this client's scopes.
	 */
	public Collection<String> getAssociatedScopeNames() {
		return scopeNames;
	}

}
