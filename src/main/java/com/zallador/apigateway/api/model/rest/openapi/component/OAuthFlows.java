/*
 * Groups up to four OAuth flow configurations: implicit, password, client credentials and
 * authorization code. Each is an OAuth2Definition, and the class also inherits vendor extensions.
 * Every flow has a plain setter and a fluent setter that returns this, so a caller can set only
 * the flows it needs in one chain. A null field means no configuration for that flow.
 */
package com.zallador.apigateway.api.model.rest.openapi.component;

import com.zallador.apigateway.api.model.rest.OAuth2Definition;
import com.zallador.apigateway.api.model.rest.VendorExtensions;

public class OAuthFlows extends VendorExtensions {

	/**
	 * All four flows start as null and stay null until one of their setters is called.
	 */
	private OAuth2Definition implicit = null;
	private OAuth2Definition password = null;
	private OAuth2Definition clientCredentials = null;
	private OAuth2Definition authorizationCode = null;

	/**
	 * Configuration for the OAuth Implicit flow
	 *
	 * @return implicit
	 **/
	public OAuth2Definition getImplicit() {
		return implicit;
	}

	/**
	 * The plain setter returns nothing. Use the fluent form below to chain calls.
	 */
	public void setImplicit(OAuth2Definition implicit) {
		this.implicit = implicit;
	}

	/**
	 * Returns this, so new OAuthFlows().implicit(a).password(b) sets both flows on one instance.
	 */
	public OAuthFlows implicit(OAuth2Definition implicit) {
		this.implicit = implicit;
		return this;
	}

	/**
	 * Configuration for the OAuth Resource Owner Password flow
	 *
	 * @return password
	 **/
	public OAuth2Definition getPassword() {
		return password;
	}

	public void setPassword(OAuth2Definition password) {
		this.password = password;
	}

	public OAuthFlows password(OAuth2Definition password) {
		this.password = password;
		return this;
	}

	/**
	 * Configuration for the OAuth Client Credentials flow
	 *
	 * @return clientCredentials
	 **/
	public OAuth2Definition getClientCredentials() {
		return clientCredentials;
	}

	public void setClientCredentials(OAuth2Definition clientCredentials) {
		this.clientCredentials = clientCredentials;
	}

	public OAuthFlows clientCredentials(OAuth2Definition clientCredentials) {
		this.clientCredentials = clientCredentials;
		return this;
	}

	/**
	 * Configuration for the OAuth Authorization Code flow
	 *
	 * @return authorizationCode
	 **/
	public OAuth2Definition getAuthorizationCode() {
		return authorizationCode;
	}

	public void setAuthorizationCode(OAuth2Definition authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public OAuthFlows authorizationCode(OAuth2Definition authorizationCode) {
		this.authorizationCode = authorizationCode;
		return this;
	}

}
