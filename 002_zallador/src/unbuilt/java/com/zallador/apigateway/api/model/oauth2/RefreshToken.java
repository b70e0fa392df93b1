/*
 * Holds one stored refresh token record: its own id, the id of a related token, a count of
 * refreshes left, and creation and last-refresh times. Jackson omits null fields, but the int and
 * long fields are primitives and are always written, as 0 when unset.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "oauth2refreshtoken")
public class RefreshToken {

    @Id
    private String refreshTokenId;
    private String tokenId;
    /**
     * Starts at 0 with the default constructor and changes only through its setter.
     */
    private int remainingRefreshes;
    private long createdTime;
    private long lastRefreshedTime;

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public int getRemainingRefreshes() {
        return remainingRefreshes;
    }

    public void setRemainingRefreshes(int remainingRefreshes) {
        this.remainingRefreshes = remainingRefreshes;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getLastRefreshedTime() {
        return lastRefreshedTime;
    }

    public void setLastRefreshedTime(long lastRefreshedTime) {
        this.lastRefreshedTime = lastRefreshedTime;
    }

    public String getRefreshTokenId() {
        return refreshTokenId;
    }

    public void setRefreshTokenId(String refreshTokenId) {
        this.refreshTokenId = refreshTokenId;
    }
}
