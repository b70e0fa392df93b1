/*
 * Holds, as strings, an authorization server's name, introspection endpoint, client id and secret,
 * user, and the key store, key and trust store aliases. Every accessor is a plain field read or
 * write, and NON_NULL keeps unset fields out of the JSON output.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthorizationServer implements Serializable {
    private String name;
    private String introspectionEndpoint;
    /**
     * Client id and secret are independent fields; nothing here requires both to be set together.
     */
    private String clientId;
    /**
     * Stored exactly as given; no masking or encoding is applied.
     */
    private String clientSecret;
    private String user;
    /**
     * The three alias fields are plain names; this class neither resolves nor checks them.
     */
    private String keyStoreAlias;
    private String keyAlias;
    private String trustStoreAlias;

    private static final long serialVersionUID = 1L;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIntrospectionEndpoint() {
        return introspectionEndpoint;
    }

    public void setIntrospectionEndpoint(String introspectionEndpoint) {
        this.introspectionEndpoint = introspectionEndpoint;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getKeyStoreAlias() {
        return keyStoreAlias;
    }

    public void setKeyStoreAlias(String keyStoreAlias) {
        this.keyStoreAlias = keyStoreAlias;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getTrustStoreAlias() {
        return trustStoreAlias;
    }

    public void setTrustStoreAlias(String trustStoreAlias) {
        this.trustStoreAlias = trustStoreAlias;
    }
}
