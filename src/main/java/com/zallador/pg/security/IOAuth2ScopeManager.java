package com.zallador.pg.security;

import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;

/**
 * Stores the OAuth2 scopes derived from the APIs' scope definitions.
 */
public interface IOAuth2ScopeManager {

    void saveScope(OAuth2Scope scope);

    void deleteScope(String scopeId);

    OAuth2Scope getScope(String scopeId);
}
