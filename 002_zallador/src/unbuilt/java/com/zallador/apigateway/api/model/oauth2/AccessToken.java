/*
 * Holds one stored access token record: its own id, the id of a related token, and creation and
 * expiry times. Jackson omits null fields, but the two long fields are primitives and are always
 * written, as 0 when unset.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "oauth2accesstoken")
public class AccessToken {

    @Id
    private String accessTokenId;
    private String tokenId;
    private long createdTime;
    private long expireTime;

    public AccessToken() {
    }

    public AccessToken(String accessTokenId) {
        setAccessTokenId(accessTokenId);
    }

    public String getAccessTokenId() {
        return accessTokenId;
    }

    /**
     * Final because the one-argument constructor calls it, so a subclass cannot override a method
     * the constructor relies on.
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
}
