/*
 * Plain mutable bean holding one OAuth2 client's registration values, namely key, version, client
 * id, name, secret, scope, redirect URIs, refresh interval and retry limit; it has no annotations
 * or logic, so each getter returns exactly what the matching setter last stored, or null.
 */
package com.zallador.apigateway.api.model.deployment.oauth2;

import java.util.List;

public class OAuth2ClientRegistrationInput {
    private String key;
    private String version;
    private String clientId;
    private String clientName;
    private String clientSecret;
    private String oauthScope;
    private List<String> redirectUriList;
    /**
     * Integer so that an absent interval stays null instead of defaulting to 0; no unit is fixed
     * here.
     */
    private Integer tokenRefreshInterval;
    /**
     * Kept as text, unlike the numeric refresh interval, and not parsed or range-checked by this
     * class.
     */
    private String accessTokenRetryLimit;

    /**
     * What is needed to register an OAuth2 client with an authorization server.
     */

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getOauthScope() {
        return oauthScope;
    }

    public void setOauthScope(String oauthScope) {
        this.oauthScope = oauthScope;
    }

    public List<String> getRedirectUriList() {
        return redirectUriList;
    }

    public void setRedirectUriList(List<String> redirectUriList) {
        // Stores the caller's list reference itself, so later changes to that list are seen
        // through getRedirectUriList.
        this.redirectUriList = redirectUriList;
    }

    public Integer getTokenRefreshInterval() {
        return tokenRefreshInterval;
    }

    public void setTokenRefreshInterval(Integer tokenRefreshInterval) {
        this.tokenRefreshInterval = tokenRefreshInterval;
    }

    public String getAccessTokenRetryLimit() {
        return accessTokenRetryLimit;
    }

    public void setAccessTokenRetryLimit(String accessTokenRetryLimit) {
        this.accessTokenRetryLimit = accessTokenRetryLimit;
    }
}
