/*
 * Holds an access token together with the URI it was requested from and the alias of its auth
 * server, all fixed at construction.
 */
package com.zallador.apigateway.api.model.application;

public class OAuth2AccessToken implements AccessToken {
	
	private final String accessToken;
	private final String requestUri;
	private final String authServerAlias;
	
	/**
	 * Parameters map by position to token, request URI and alias, and none is checked for null.
	 */
	public OAuth2AccessToken(String token, String tokenRequestUri, String authServerAlias) {
		accessToken = token;
		requestUri = tokenRequestUri;
		this.authServerAlias = authServerAlias;
	}

	public String getAuthServerAlias() {
		return authServerAlias;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getAccessTokenRequestURI() {
		return requestUri;
	}	
	

}
