/*
 * Maps an access token id to a token id, with created and expiry times held as longs. It inherits
 * the primary node and shell flag from OAuth2Entity, and the access token id serves as the entity
 * id.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

/**
 * This has this the map of AccessTokenId to tokenId( AT being used).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "oauth2accesstoken")
public class AccessToken extends OAuth2Entity {

    @Id
    private String accessTokenId;
    private String tokenId;

    /**
     * Both times stay 0 until they are set.
     */
    private long createdTime;
    private long expireTime;

    public AccessToken() {
    }

    public AccessToken(String accessTokenId) {
        this.setAccessTokenId(accessTokenId);
    }

    public String getAccessTokenId() {
        return accessTokenId;
    }

    /**
     * The constructor calls this setter, and making it final stops a subclass from overriding it
     * and running during construction.
     */
    public final void setAccessTokenId(String accessTokenId) {
        this.accessTokenId = accessTokenId;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * Excluded from JSON, so the id appears only as accessTokenId.
     */
    @Override
    @JsonIgnore
    public String getEntityId() {
        return accessTokenId;
    }
}
