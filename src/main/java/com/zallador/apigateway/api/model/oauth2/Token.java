/*
 * Holds one OAuth2 token as a stored document: the client and owner it was issued to, the grant
 * type and auth code, and ids that point to separate access and refresh token records. Every field
 * has a plain getter and setter, and null fields are left out of JSON. tokenId serves as both the
 * document id and the entity id.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "oauth2token")
public class Token extends OAuth2Entity {
    private String clientId;
    private String ownerId;
    private String grantType;
    private String authCode;
    private String tokenType;
    private String accessTokenId;
    private String refreshTokenId;

    /**
     * Token record of the former store: access and refresh tokens are kept apart and referenced by id.
     */
    @Id
    private String tokenId;
    /**
     * The setter keeps the given array itself rather than a copy, so later changes the caller
     * makes to that array show through here.
     */
    private String[] tScopes;

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String[] gettScopes() {
        return tScopes;
    }

    public void settScopes(String[] tScopes) {
        this.tScopes = tScopes;
    }

    /**
     * Returns the same value as getTokenId, and JsonIgnore keeps this second copy of the id out of
     * the serialized JSON.
     */
    @JsonIgnore
    @Override
    public String getEntityId() {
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

    public String getAccessTokenId() {
        return accessTokenId;
    }

    public void setAccessTokenId(String accessTokenId) {
        this.accessTokenId = accessTokenId;
    }

    public String getRefreshTokenId() {
        return refreshTokenId;
    }

    public void setRefreshTokenId(String refreshTokenId) {
        this.refreshTokenId = refreshTokenId;
    }
}
