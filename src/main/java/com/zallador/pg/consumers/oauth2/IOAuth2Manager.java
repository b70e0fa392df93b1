/*
 * Declares the OAuth2 operations the gateway relies on. These cover checking access tokens and
 * reading their client, owner and introspection claims, and managing scopes and client
 * registrations. They also set up introspection endpoints and token settings. The calls that
 * create, update or remove a client registration each take the authorization server alias they act
 * on, and dynamic registration reports failures as ConfigStoreException.
 */
package com.zallador.pg.consumers.oauth2;

import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.application.OAuth2AccessToken;
import com.zallador.apigateway.api.model.application.OAuth2ClientRegistrationOutput;
import com.zallador.apigateway.api.model.application.OAuth2Token;
import com.zallador.apigateway.api.model.application.OAuth2URIInfoMap;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientRegistrationInput;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.pg.oauth2.exceptions.ConfigStoreException;

import java.util.Set;

/**
 * The gateway's view of its OAuth2 authorization servers: clients, scopes, tokens and
 * introspection endpoints.
 */
public interface IOAuth2Manager {

    boolean validateAccessToken(OAuth2AccessToken oauthToken);

    String getClientId(String accessToken);

    String getResourceOwner(String accessToken);

    ClaimsSet getIntrospectionResponse(String accessToken);

    /**
     * Takes its input as an untyped Object and declares Exception, so callers must handle any
     * checked failure.
     */
    void fetchAccessToken(Object iData) throws Exception;

    /**
     * Unlike the name, description and values overload below, this one is tied to a server name
     * and type and returns nothing.
     */
    void createOrUpdateScope(String authServerName, AuthServerAlias.AuthServerType authServerType,
            AuthServerAlias.Scope authServerScope);

    /**
     * Removal is keyed only by server type and scope name, with no server name.
     */
    void removeScope(AuthServerAlias.AuthServerType authServerType, String scopeName);

    /**
     * Creates the scope in the default store, or updates it when one of this name exists
     * (as ISOAuth2ScopeManager does).
     */
    com.zallador.is.oauth.config.Scope createOrUpdateScope(String name, String description, String[] values);

    Set<String> getScopeValues(String scopeName);

    OAuth2ClientRegistrationOutput createOAuth2Client(OAuth2ClientRegistrationInput inRequest, String authServerAlias);

    void updateClientRegistration(OAuth2Token token, String authServerAlias) throws Exception;

    void removeClientRegistration(String clientId, String authServerAlias) throws Exception;

    boolean removeClientIdUserInIS(String clientID);

    ClientRegistration create(DynamicClientRegistrationConfig config, String authServerAlias) throws ConfigStoreException;

    ClientRegistration update(DynamicClientRegistrationConfig config, String clientId, String authServerAlias)
            throws ConfigStoreException;

    OAuth2URIInfoMap getOAuth2URIInfoMap(Set<String> authServerAliases);

    /**
     * Each step's outcome is kept in the result's status messages in step order, so check every
     * entry, not just the first.
     */
    VerificationResult verifyOAuth2Settings(String aliasName);

    void createIntrospectionEndpoint(AuthServerAlias authServerAlias) throws Exception;

    void removeIntrospectionEndpoint(String name) throws Exception;

    void setOAuthSetting(AuthServerAlias.TokenGeneratorConfig config, String authServerAlias);
}
