// Stand-in for the host server's OAuth configuration class (not served by any registry): only the members this project calls.
package com.zallador.is.oauth.config;

import java.io.Serializable;

import com.zallador.util.IDataMap;

/**
 * An issued OAuth grant: the token id linking its access and refresh tokens, the client, the
 * resource owner, the grant type, the authorization code and the granted scopes.
 */
public class Token implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tokenId;
    private String clientId;
    private String ownerId;
    private String grantType;
    private String authCode;
    private String tokenType = "bearer";
    private String accessTokenId;
    private String refreshTokenId;
    private String[] scopes;
    private boolean update;

    public Token() {
    }

    /** From a token document: "token_id", "client_id", "owner_id", "grant_type", "auth_code", "token_type", "access_token", "refresh_token", "scopes". */
    public Token(IDataMap map) {
        this.tokenId = map.getAsString("token_id");
        this.clientId = map.getAsString("client_id");
        this.ownerId = map.getAsString("owner_id");
        this.grantType = map.getAsString("grant_type");
        this.authCode = map.getAsString("auth_code");
        String type = map.getAsString("token_type");
        if (type != null) {
            this.tokenType = type;
        }
        this.accessTokenId = map.getAsString("access_token");
        this.refreshTokenId = map.getAsString("refresh_token");
        this.scopes = map.getAsStringArray("scopes");
    }

    public void getAsMap(IDataMap map) {
        map.put("token_id", tokenId);
        map.put("client_id", clientId);
        map.put("owner_id", ownerId);
        map.put("grant_type", grantType);
        map.put("auth_code", authCode);
        map.put("token_type", tokenType);
        map.put("access_token", accessTokenId);
        map.put("refresh_token", refreshTokenId);
        map.put("scopes", scopes);
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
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

    public void setRefreshTokenId(String refreshTokenId) {
        this.refreshTokenId = refreshTokenId;
    }

    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }
}
