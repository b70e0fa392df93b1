// Stand-in for the host server's OAuth configuration class (not served by any registry): only the members this project calls.
package com.zallador.is.oauth.config;

import java.io.Serializable;

/** An access token of a grant; an expire time of -1 means it never expires. */
public class AccessToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accessTokenId;
    private String tokenId;
    private long createdTime;
    private long expireTime = -1;
    private transient Token baseToken;
    private boolean replaced;
    private boolean update;

    public String getAccessTokenId() {
        return accessTokenId;
    }

    public void setAccessTokenId(String accessTokenId) {
        this.accessTokenId = accessTokenId;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public boolean isExpired(long now) {
        return expireTime != -1 && expireTime < now;
    }

    public Token getBaseToken() {
        return baseToken;
    }

    public void setBaseToken(Token baseToken) {
        this.baseToken = baseToken;
    }

    /** True once a newer access token has replaced this one (e.g. after a refresh). */
    public boolean isReplaced() {
        return replaced;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }
}
