/*
 * OAuth 1 security scheme whose type is set to "oauth1" on construction. It holds the
 * authorization, request token and token credentials URIs, each null until set.
 */
package com.zallador.apigateway.api.model.rest;

public class OAuth1Definition extends AbstractSecuritySchemeDefinition {
    private String authorizationUri;
    private String requestTokenUri;
    private String tokenCredentialsUri;

    public static final String TYPE_OAUTH1 = "oauth1";

    public OAuth1Definition() {
        type = TYPE_OAUTH1;
    }

    public String getAuthorizationUri() {
        return authorizationUri;
    }

    public void setAuthorizationUri(String authorizationUri) {
        this.authorizationUri = authorizationUri;
    }

    public String getRequestTokenUri() {
        return requestTokenUri;
    }

    public void setRequestTokenUri(String requestTokenUri) {
        this.requestTokenUri = requestTokenUri;
    }

    public String getTokenCredentialsUri() {
        return tokenCredentialsUri;
    }

    public void setTokenCredentialsUri(String tokenCredentialsUri) {
        this.tokenCredentialsUri = tokenCredentialsUri;
    }

}
