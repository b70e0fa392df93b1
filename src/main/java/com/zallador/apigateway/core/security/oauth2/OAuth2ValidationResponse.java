/*
 * Carries the result of one token validation from a validator to
 * OAuth2RemoteIntrospectionAuthStrategy.toResponse, which copies each getter onto the strategy
 * response. Every field is set once in the constructor.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.model.security.ClaimsSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of validating an OAuth2 access token: whether it is valid for the request, and what
 * it carries (claims, scopes, resource owner, client id, user id, and the audience it matched).
 */
public class OAuth2ValidationResponse {

    private final ClaimsSet claimsSet;
    private final String accessToken;
    /**
     * The constructor copies the given scopes into this list, so later changes to the caller's
     * list do not show here. A null argument leaves it empty, so getScopes never returns null.
     */
    private final List<String> scopes = new ArrayList<>();
    private final String resourceOwner;
    private final String clientId;
    /**
     * Claims and scopes can be present while this is false. For example, OAuth2JWTTokenValidator
     * fills them but reports invalid when no scope covers the request.
     */
    private final boolean valid;
    private final String userId;
    /**
     * The audience that was matched. It is null when the token had no audience or when none was
     * accepted.
     */
    private final String audience;

    public OAuth2ValidationResponse(ClaimsSet claimsSet, String accessToken, List<String> scopes, String resourceOwner,
                                    String clientId, boolean valid, String userId, String audience) {
        this.claimsSet = claimsSet;
        this.accessToken = accessToken;
        if (scopes != null) {
            this.scopes.addAll(scopes);
        }
        this.resourceOwner = resourceOwner;
        this.clientId = clientId;
        this.valid = valid;
        this.userId = userId;
        this.audience = audience;
    }

    public ClaimsSet getClaimsSet() {
        return claimsSet;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public String getResourceOwner() {
        return resourceOwner;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isValid() {
        return valid;
    }

    public String getUserId() {
        return userId;
    }

    public String getAudience() {
        return audience;
    }
}
