// Stand-in for the host server's OAuth configuration class (not served by any registry): only the members this project calls.
package com.zallador.is.oauth.config;

import java.io.Serializable;

/** A refresh token of a grant and how many refreshes it has left. */
public class RefreshToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private String refreshTokenId;
    private String tokenId;
    private long createdTime;
    private long lastRefreshedTime;
    private int remainingRefreshes;
    private boolean update;

    public String getRefreshTokenId() {
        return refreshTokenId;
    }

    public void setRefreshTokenId(String refreshTokenId) {
        this.refreshTokenId = refreshTokenId;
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

    public long getLastRefreshedTime() {
        return lastRefreshedTime;
    }

    public void setLastRefreshedTime(long lastRefreshedTime) {
        this.lastRefreshedTime = lastRefreshedTime;
    }

    public int getRemainingRefreshes() {
        return remainingRefreshes;
    }

    public void setRemainingRefreshes(int remainingRefreshes) {
        this.remainingRefreshes = remainingRefreshes;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }
}
