/*
 * Implements the OAuth2 configuration store by delegating to the local ConfigStore singleton for
 * client registrations, tokens and scope mappings, and to server services for client removal and
 * OAuth settings. No state is held here beyond that shared singleton and the server-level OAuth
 * settings, so the methods can be called in any order. Error handling differs by method:
 * removeClientRegistration rethrows as ConfigStoreException, removeToken as RuntimeException,
 * storeScopeMapping only logs, getAccessToken turns OAuthClientException into an OAuth error
 * response, and the rest let exceptions propagate.
 */
package com.zallador.pg.oauth2.local;

import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.is.oauth.OAuthClientException;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.is.oauth.grant.OAuthGrant;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.oauth2.IOAuth2ConfigStore;
import com.zallador.pg.oauth2.exceptions.ConfigStoreException;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.auth.AuthnCacheManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * {@link IOAuth2ConfigStore} implementation, using local classes.
 *
 */
public class LocalConfigStore implements IOAuth2ConfigStore {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(LocalConfigStore.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();
    /**
     * Pipeline keys shared by setOAuthSettings when writing and getOAuthSettings when reading, so
     * both sides use the same names for the two lifetimes.
     */
    private static final String AUTH_CODE_LIFETIME = "authCodeLifetime";
    private static final String ACCESS_TOKEN_LIFETIME = "accessTokenLifetime";

    @Override
    public ClientRegistration getClientRegUsingClientName(final String clientName, final String gatewayGroupId) {
        return com.zallador.is.oauth.ConfigStore.getInstance().getClientRegUsingClientName(clientName, gatewayGroupId);
    }

    @Override
        public void storeClientRegistration(final String oauthRealmId, ClientRegistration clientRegistration, DynamicClientRegistrationConfig dynamicClientRegistrationConfig) {
            com.zallador.is.oauth.ConfigStore.getInstance().storeClientRegistration(oauthRealmId, clientRegistration);
    }

    @Override
    public ClientRegistration getClientRegistration(final String clientId) {
        return com.zallador.is.oauth.ConfigStore.getInstance().getClientRegistration(clientId);
    }

    @Override
    public void removeClientRegistration(final String clientId) throws ConfigStoreException {
		// Blank ids end here with only a debug log: no service call, no cache clear and no
		// exception.
		if(CollectionUtils.isBlank(clientId)) {
			logger.debugString(() -> "clientID is null or empty.");
			return;
		}

		logger.debugString(() -> "Removing client registration for client id "+ clientId);

		// Failures are logged and rethrown as ConfigStoreException. An exception from the
		// service call also skips the cache clear below.
		try {
			// The removal service reads its input from a fresh pipeline holding only client_id.
			final IData clientIdIData = IDataFactory.create();
			final IDataCursor clientIdIDataCursor = clientIdIData.getCursor();
			clientIdIDataCursor.insertAfter("client_id", clientId);
			CommonUtils.invokeISServiceRuntime("wm.server.oauth", "removeClientRegistration", clientIdIData);
			AuthnCacheManager.getInstance().clearCache(clientId);
		} catch (Exception e) {
			logger.errorString((ILogger.LazyDebugString) () -> "Error while removing client registration for client id "+ clientId +" Error message : "+ e.getMessage());
			logger.debugStackTrace("Unable to remove client registration " + clientId, e);
			throw new ConfigStoreException(e);
		}
	}

    @Override
    public List<Token> listTokens(final String clientId) {
        final List<Token> tokens = new ArrayList<>();
        final IData[] tokensData = com.zallador.is.oauth.ConfigStore.getInstance().listTokens(clientId);
        // A null result from the store becomes an empty list, so callers never get null; each
        // returned IData is wrapped in an IDataMap to build one Token.
        if(tokensData == null) return tokens;

        for (IData token : tokensData) {
            tokens.add(new Token(new IDataMap(token)));
        }
        return tokens;
    }

    @Override
    public void removeToken(final String tokenId) {
        try {
            com.zallador.is.oauth.ConfigStore.getInstance().removeToken(tokenId);
        } catch (Exception e) {
            logger.debugStackTrace("Unable to remove token " + tokenId, e);
            throw new RuntimeException("Unable to remove token " + tokenId, e);
        }
    }

    @Override
    public void getAccessToken(IData iData) throws Exception {
        final IDataMap pipe = new IDataMap(iData);
        OAuthGrant grant;
        try {
            // The grant is chosen from the pipeline's grant_type; when getOAuthGrant returns null
            // the method returns at once and the pipeline is left untouched.
            grant = OAuthGrant.getOAuthGrant(pipe.getAsString("grant_type"), "grant_type", pipe);
            if (grant == null) {
                return;
            }
            grant.getAccessToken(pipe);
        } catch (OAuthClientException e) {
            logger.debugStackTrace("Unable to get access token", e);
            // Client errors become an OAuth error response built from their status code, message,
            // error and description, and pipe is cleared so no partial grant output remains; any
            // other exception propagates to the caller.
            OAuthUtil.setOAuthErrorResponse(e.getStatusCode(), e.getLocalizedMessage(), e.getError(), e.getErrorDescription());
            pipe.clear();
        }
    }

    @Override
    public ClientRegistration registerClient(final ClientRegistration clientRegistration, final DynamicClientRegistrationConfig clientRegistrationConfig) {
        // The registration is stored under its own client id and then read back by that id, so the
        // returned object is whatever the store yields for that id, not the argument itself.
        com.zallador.is.oauth.ConfigStore.getInstance().storeClientRegistration(clientRegistration.getClientId(), clientRegistration);
        return com.zallador.is.oauth.ConfigStore.getInstance().getClientRegistration(clientRegistration.getClientId());
    }

    @Override
    public Scope getScopeMapping(String scopeName) {
        return com.zallador.is.oauth.ConfigStore.getInstance().getScopeMapping(scopeName);
    }

    @Override
    public void removeScopeMapping(String scopeName) {
        com.zallador.is.oauth.ConfigStore.getInstance().removeScopeMapping(scopeName);
    }

    @Override
    public void storeScopeMapping(String scopeName, Scope scope) {
        // Store failures are only logged at debug level and swallowed, so the caller gets no
        // signal that the mapping was not saved.
        try {
            com.zallador.is.oauth.ConfigStore.getInstance().storeScopeMapping(scopeName, scope);
        } catch (Exception ex) {
            logger.debugStackTrace("Unable to store scope mapping ", ex);
        }
    }

    @Override
    public void setOAuthSettings(AuthServerAlias.TokenGeneratorConfig tokenGeneratorConfig) throws Exception {
        final IData pipeline = IDataFactory.create();
        final IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, AUTH_CODE_LIFETIME, tokenGeneratorConfig.getAuthCodeExpInterval());
        IDataUtil.put(c, ACCESS_TOKEN_LIFETIME, tokenGeneratorConfig.getAccessTokenExpInterval());
        // Endpoint auth is always sent as session and requireHTTPS comes from the server property,
        // so only the lifetimes and the PKCE flag come from the token generator config.
        IDataUtil.put(c, "tokenEndpointAuth", "session");
        IDataUtil.put(c, "requireHTTPS", Config.getProperty("watt.server.oauth.requireHTTPS"));
        IDataUtil.put(c, "requirePKCE", tokenGeneratorConfig.isEnforcePKCE());
        Service.doInvoke("wm.server.oauth", "setOAuthSettings", pipeline);
    }

    @Override
    public AuthServerAlias.TokenGeneratorConfig getOAuthSettings() {
        AuthServerAlias.TokenGeneratorConfig.Builder builder = new AuthServerAlias.TokenGeneratorConfig.Builder();
        IData data = IDataFactory.create();
        IDataMap iDataMap = new IDataMap(data);
        // The settings are loaded into a fresh map, and only the two lifetime values are copied to
        // the builder.
        OAuthUtil.getOAuthSettings(iDataMap);
        // Each lifetime must be present as a numeric string: the cast expects a String and
        // Integer.valueOf throws NumberFormatException for null or non-numeric text; for example
        // "3600" becomes 3600.
        builder.withAuthCodeExpInterval(Integer.valueOf((String) iDataMap.get(AUTH_CODE_LIFETIME)));
        builder.withAccessTokenExpInterval(Integer.valueOf((String) iDataMap.get(ACCESS_TOKEN_LIFETIME)));
        return builder.build();
    }

    public List<AuthServerAlias.Scope> getAllScopes() {
        final Collection<Scope> scopeMappings = com.zallador.is.oauth.ConfigStore.getInstance().listScopeMappings();
        // A null result yields an empty immutable list; otherwise each local Scope is mapped to a
        // gateway scope carrying just its name and description.
        if(scopeMappings == null) {
            return Collections.emptyList();
        }
        return scopeMappings.stream().map(s -> new AuthServerAlias.Scope(s.getName(), s.getDescription())).collect(Collectors.toList());
    }
}
