/*
 * Stores an OAuth2 token record (client, owner, grant type, auth code, token type, access and
 * refresh tokens and scopes) as a document of type oauth2materializedtoken in the gateway_{0}
 * index pattern, keyed by tokenId. Two static factories hand storage code what it needs: getMapper
 * derives the extra keys of a record from its access token, and getIdOf yields the entity id,
 * which is tokenId.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.model.cache.Mapper;
import java.util.Collections;
import java.util.function.Function;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "oauth2materializedtoken")
public class MaterializedToken extends OAuth2Entity {
    private String clientId;
    private String ownerId;
    private String grantType;
    private String authCode;
    private String tokenType;
    private AccessToken accessToken;
    private RefreshToken refreshToken;

    /**
     * A token together with its current access token and refresh token, stored as one record.
     */
    @Id
    private String tokenId;
    /**
     * Exposed through gettScopes/settScopes, which Jackson maps to the property tScopes.
     */
    private String[] tScopes;

    /**
     * Indexes a token by the id of its access token; a token without one is not indexed.
     */
    public static Mapper<MaterializedToken> getMapper() {
        // Checks each step of token, accessToken, accessTokenId, so a null at any step gives an
        // empty list instead of a NullPointerException; e.g. accessTokenId "a1" gives ["a1"]. Both
        // returned lists are immutable.
        return token -> (token == null || token.getAccessToken() == null || token.getAccessToken().getAccessTokenId() == null)
                ? Collections.emptyList()
                : Collections.singletonList(token.getAccessToken().getAccessTokenId());
    }

    public static Function<MaterializedToken, String> getIdOf() {
        // Goes through getEntityId, so it always returns tokenId.
        return MaterializedToken::getEntityId;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] gettScopes() {
        return tScopes;
    }

    public void settScopes(String[] tScopes) {
        this.tScopes = tScopes;
    }

    @JsonIgnore
    @Override
    public String getEntityId() {
        // @JsonIgnore keeps this derived id out of JSON, where tokenId already carries the same
        // value.
        return tokenId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getGrantType() {
        return grantType;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public RefreshToken getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(RefreshToken refreshToken) {
        this.refreshToken = refreshToken;
    }
}
