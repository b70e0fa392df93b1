/*
 * Contract for an OpenID Connect client registration: its identifiers, redirect URIs, scopes,
 * secret, grant and response types, plus a typed property lookup with a default value.
 */
package com.zallador.apigateway.api.model.security.openid;

import java.util.List;

public interface GatewayOIDCClientRegistration {

	String getClientId();

	String getName();

	String getVersion();

	List<String> getRedirectURIs();

	List<String> getScopes();

	String getClientSecret();

	String getTokenEndpointAuthMethod();

	List<String> getGrantTypes();

	List<String> getResponseTypes();

	String getApplicationType();

	<T> T getProperty(String key, T defaultValue, Class<T> clazz);

}
