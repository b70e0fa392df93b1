/*
 * Static helpers that read, write and delete materialized OAuth2 tokens through the persistence
 * handler of the OAuth2Manager bean named coreOAuth2Manager, which every storage call looks up
 * afresh from the bean config. IS token objects are converted to gateway model objects before
 * saving: saveToken creates a record with an access token and no refresh token, while
 * saveAccessToken and saveRefreshToken load the record by token id, replace one part and save it
 * back. Lookups go through a key/value query where the first match wins, and deletions use
 * GatewayQuery objects, including the expiry rule in clearExpiredTokens.
 */
package com.zallador.pg.oauth2.persistors;

import com.zallador.apigateway.api.model.oauth2.MaterializedToken;
import com.zallador.apigateway.core.manager.OAuth2Manager;
import com.zallador.apigateway.core.persistence.handlers.oauth2.OAuth2PersistenceHandler;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Token;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MaterializedTokenPersistor {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(MaterializedTokenPersistor.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);
    private static final PGLogger logger = LOG_RES.logger();

    public static Collection<MaterializedToken> getAll() {
        final OAuth2Manager oAuth2Manager = (OAuth2Manager) BeanConfigUtil.getInstance().getBean("coreOAuth2Manager");
        return oAuth2Manager.getMaterializedTokenOAuth2PersistenceHandler().getAll();
    }

    public static void saveToken(Token token, AccessToken accessToken) {
        // accessToken must not be null, since buildAccessToken reads it without a check; the
        // refresh part starts empty and can be filled later by saveRefreshToken.
        final MaterializedToken matToken = buildMaterializedToken(token, buildAccessToken(accessToken), null);

        final OAuth2Manager oAuth2Manager = (OAuth2Manager) BeanConfigUtil.getInstance().getBean("coreOAuth2Manager");
        oAuth2Manager.getMaterializedTokenOAuth2PersistenceHandler().save(matToken);
    }


    /**
     * Saves the given model as is, with no conversion or lookup.
     */
    public static void saveMaterializedToken(MaterializedToken token) {
        final OAuth2Manager oAuth2Manager = (OAuth2Manager) BeanConfigUtil.getInstance().getBean("coreOAuth2Manager");
        oAuth2Manager.getMaterializedTokenOAuth2PersistenceHandler().save(token);
    }

    public static void saveAccessToken(AccessToken accessToken) {
        // The parent record is found by the access token's token id; with no such record the
        // update is dropped silently, otherwise only the access part is replaced and the other
        // fields stay as loaded.
        final MaterializedToken matToken = getToken(accessToken.getTokenId());
        if(matToken == null) {
            return;
        }
        matToken.setAccessToken(buildAccessToken(accessToken));

        final OAuth2Manager oAuth2Manager = (OAuth2Manager) BeanConfigUtil.getInstance().getBean("coreOAuth2Manager");
        oAuth2Manager.getMaterializedTokenOAuth2PersistenceHandler().save(matToken);
    }

    public static void saveRefreshToken(RefreshToken refreshToken) {
        // refreshToken itself must be non-null because its token id is read here, even though
        // buildRefreshToken accepts null; a missing parent record drops the update silently.
        final MaterializedToken matToken = getToken(refreshToken.getTokenId());
        if(matToken == null) {
            return;
        }
        matToken.setRefreshToken(buildRefreshToken(refreshToken));

        final OAuth2Manager oAuth2Manager = (OAuth2Manager) BeanConfigUtil.getInstance().getBean("coreOAuth2Manager");
        oAuth2Manager.getMaterializedTokenOAuth2PersistenceHandler().save(matToken);
    }

    public static MaterializedToken getMaterializedToken(Map<String, String> query) {
        Collection<MaterializedToken> tokens = getMaterializedTokens(query);
        // When several records match, the first from the collection's iterator is returned, so
        // which one depends on the handler's ordering; no match gives null.
        if(!CollectionUtils.isEmpty(tokens)) {
            return tokens.iterator().next();
        }
        return null;
    }

    public static Collection<MaterializedToken> getMaterializedTokens(Map<String, String> query) {
        final OAuth2Manager oAuth2Manager = (OAuth2Manager) BeanConfigUtil.getInstance().getBean("coreOAuth2Manager");
        // The query map goes to findByKeyValue unchanged, for example a single tokenId entry when
        // called from getToken.
        return oAuth2Manager.getMaterializedTokenOAuth2PersistenceHandler().findByKeyValue(query);

    }

    public static MaterializedToken getToken(final String tokenId) {
        final Map<String, String> query = new HashMap<>();
        query.put("tokenId", tokenId);
        return getMaterializedToken(query);
    }

    private static MaterializedToken buildMaterializedToken(Token token,
            com.zallador.apigateway.api.model.oauth2.AccessToken accessToken,
            com.zallador.apigateway.api.model.oauth2.RefreshToken refreshToken) {
        MaterializedToken matToken = new MaterializedToken();
        // Copies the shared token fields one to one; the access and refresh parts arrive already
        // converted, and the refresh part may be null.
        matToken.setAuthCode(token.getAuthCode());
        matToken.setTokenId(token.getTokenId());
        matToken.setClientId(token.getClientId());
        matToken.settScopes(token.getScopes());
        matToken.setOwnerId(token.getOwnerId());
        matToken.setGrantType(token.getGrantType());
        matToken.setTokenType(token.getTokenType());
        matToken.setAccessToken(accessToken);
        matToken.setRefreshToken(refreshToken);
        return matToken;
    }

    private static com.zallador.apigateway.api.model.oauth2.AccessToken buildAccessToken(AccessToken accessToken) {

        // Only the access token id, created and expire times and the token id are copied; a null
        // input throws NullPointerException on the first getter.
        com.zallador.apigateway.api.model.oauth2.AccessToken result = new com.zallador.apigateway.api.model.oauth2.AccessToken();

        result.setAccessTokenId(accessToken.getAccessTokenId());
        result.setCreatedTime(accessToken.getCreatedTime());
        result.setExpireTime(accessToken.getExpireTime());
        result.setTokenId(accessToken.getTokenId());

        return result;

    }

    private static com.zallador.apigateway.api.model.oauth2.RefreshToken buildRefreshToken(RefreshToken refreshToken) {
        // A null refresh token maps to null, so the record carries no refresh part.
        if(refreshToken == null) {
            return null;
        }
        com.zallador.apigateway.api.model.oauth2.RefreshToken result = new com.zallador.apigateway.api.model.oauth2.RefreshToken();

        result.setCreatedTime(refreshToken.getCreatedTime());
        result.setLastRefreshedTime(refreshToken.getLastRefreshedTime());
        result.setRefreshTokenId(refreshToken.getRefreshTokenId());
        result.setRemainingRefreshes(refreshToken.getRemainingRefreshes());
        result.setTokenId(refreshToken.getTokenId());

        return result;
    }

    public static void deleteToken(final String tokenId) {
        final OAuth2Manager oAuth2Manager = (OAuth2Manager) BeanConfigUtil.getInstance().getBean("coreOAuth2Manager");
        // The delete runs only when a record with this token id is found, so an unknown id is a
        // no-op at the cost of one extra lookup per call.
        if(getToken(tokenId) != null) {
            oAuth2Manager.getMaterializedTokenOAuth2PersistenceHandler().delete(tokenId);
        }
    }

    public static void deleteAllTokens(){
        final OAuth2Manager oAuth2Manager = (OAuth2Manager) BeanConfigUtil.getInstance().getBean("coreOAuth2Manager");
        OAuth2PersistenceHandler<MaterializedToken> persistor = oAuth2Manager.getMaterializedTokenOAuth2PersistenceHandler();
        // A match-all query deletes every stored token regardless of client; -1 is passed as the
        // batch value, as in clearTokens.
        persistor.deleteByQuery(new GatewayQuery.RootQuery.RootQueryBuilder()
                .withQuery(new GatewayQuery.MatchAllQuery.MatchAllQueryBuilder()
                        .build()).build(), -1);
    }

    public static long clearExpiredTokens(int batchSize) {
        final OAuth2Manager oAuth2Manager = (OAuth2Manager) BeanConfigUtil.getInstance().getBean("coreOAuth2Manager");
        OAuth2PersistenceHandler<MaterializedToken> persistor = oAuth2Manager.getMaterializedTokenOAuth2PersistenceHandler();

        logger.debugString("Starting removal of expired tokens from Elastic Search");

        // Expired means accessToken.expireTime lies in the range from 0 to the current time in
        // epoch milliseconds, so a token expiring later is not matched.
        final GatewayQuery.RangeQuery.RangeQueryBuilder<Void> builder = new GatewayQuery.RangeQuery.RangeQueryBuilder<>();
        builder.withFrom(0);
        builder.withTo(System.currentTimeMillis());
        builder.withKey("accessToken.expireTime");
        GatewayQuery.RangeQuery<Void> rangeQuery = builder.build();
        GatewayQuery.NotExistsQuery.NotExistsQueryBuilder<Void> notExistsQueryBuilder = new GatewayQuery.NotExistsQuery.NotExistsQueryBuilder<>();
        notExistsQueryBuilder.withKey("accessToken");
        GatewayQuery.NotExistsQuery<Void> notExistsAccessToken = notExistsQueryBuilder.build();

        // The access side matches if the expiry range matches or the record has no accessToken at
        // all.
        GatewayQuery.BaseQuery<Void> accessTokenQuery = new GatewayQuery.BooleanQuery.BooleanQueryBuilder(new GatewayQuery.ORQuery()).withChild(rangeQuery).withChild(notExistsAccessToken).build();

        notExistsQueryBuilder = new GatewayQuery.NotExistsQuery.NotExistsQueryBuilder<>();
        notExistsQueryBuilder.withKey("refreshToken");
        GatewayQuery.NotExistsQuery<Void> notExistsRefreshToken = notExistsQueryBuilder.build();

        notExistsQueryBuilder = new GatewayQuery.NotExistsQuery.NotExistsQueryBuilder<>();
        notExistsQueryBuilder.withKey("refreshToken.refreshTokenId");
        GatewayQuery.NotExistsQuery<Void> notExistsRefreshTokenId = notExistsQueryBuilder.build();

        // The refresh side matches if refreshToken is missing or has no refreshTokenId.
        GatewayQuery.BaseQuery<Void> refreshTokenQuery = new GatewayQuery.BooleanQuery.BooleanQueryBuilder(new GatewayQuery.ORQuery()).withChild(notExistsRefreshToken).withChild(notExistsRefreshTokenId).build();
        // Both sides must hold, so a token with a refresh token id survives even after its access
        // token expired. Example at now=1000: expireTime 900 and no refresh token is deleted;
        // expireTime 900 with refreshTokenId set is kept; expireTime 1500 and no refresh token is
        // kept.
        GatewayQuery.BaseQuery<Void> andQuery =
                new GatewayQuery.BooleanQuery.BooleanQueryBuilder(new GatewayQuery.ANDQuery()).withChild(accessTokenQuery).withChild(refreshTokenQuery).build();

        // The caller's batchSize goes to deleteByQuery, and the returned Long is unboxed for the
        // return value, so a null count would throw NullPointerException.
        Long tokensRemoved = persistor.deleteByQuery(new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(andQuery).build(), batchSize);
        logger.debugString("Number of tokens removed from Elastic Search : " + tokensRemoved);
        return tokensRemoved;
    }

    public static void clearTokens(String clientId) {
        final OAuth2Manager oAuth2Manager = (OAuth2Manager) BeanConfigUtil.getInstance().getBean("coreOAuth2Manager");
        OAuth2PersistenceHandler<MaterializedToken> persistor = oAuth2Manager.getMaterializedTokenOAuth2PersistenceHandler();

        // An equality match on clientId removes every stored token of that client in one call,
        // with -1 as the batch value.
        final GatewayQuery.KeyValueQuery.KeyValueQueryBuilder<GatewayQuery.EqualsQuery<Void>, Void> rootWrapper = new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder<>(new GatewayQuery.EqualsQuery());
        rootWrapper.withValue(clientId).withKey("clientId") ;

        persistor.deleteByQuery(new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(rootWrapper.build()).build(), -1);
    }
}
