// Stand-in for the host server's OAuth server (not served by any registry): only the members this project calls.
package com.zallador.is.oauth.cache;

import java.util.function.Function;

import com.zallador.is.oauth.cache.db.CacheCallbackHandler;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;

/** Where the OAuth configuration store keeps clients, scopes and tokens beyond its in-memory cache. */
public interface OAuthPersistor {

    void deleteToken(Token token) throws Exception;

    void deleteClientRegistration(String clientId) throws Exception;

    void deleteAccessToken(AccessToken accessToken, boolean deleteToken) throws Exception;

    void deleteRefreshToken(RefreshToken refreshToken) throws Exception;

    void deleteAllTokens() throws Exception;

    void insertScopeData(Scope scope) throws Exception;

    void updateScopeData(Scope scope) throws Exception;

    void deleteScopeData(String scopeName) throws Exception;

    void insertAccessToken(AccessToken accessToken) throws Exception;

    void updateAccessToken(AccessToken accessToken) throws Exception;

    void insertRefreshToken(RefreshToken refreshToken) throws Exception;

    void updateRefreshToken(RefreshToken refreshToken) throws Exception;

    void insertClientRegistration(ClientRegistration clientReg) throws Exception;

    void updateClientRegistration(ClientRegistration clientReg) throws Exception;

    void loadTokens(CacheCallbackHandler<Token> callbackHandler);

    void loadAccessToken(CacheCallbackHandler<AccessToken> callbackHandler) throws Exception;

    void loadRefreshToken(CacheCallbackHandler<RefreshToken> callbackHandler) throws Exception;

    void loadScopeData(CacheCallbackHandler<Scope> callbackHandler) throws Exception;

    void loadClientRegistrations(CacheCallbackHandler<ClientRegistration> callbackHandler) throws Exception;

    Function<String, RefreshToken> getLazyRefreshTokenLoader();

    Function<String, AccessToken> getLazyAccessTokenLoader();

    Function<String, Token> getLazyTokenLoader();

    /** Removes up to the given number of expired access tokens and returns how many went. */
    Function<Integer, Long> expiredAccessTokensRemover();
}
