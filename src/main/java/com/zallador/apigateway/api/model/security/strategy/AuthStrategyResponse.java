/*
 * Holds the outcome of running an authentication strategy: the incoming token, values taken from
 * it (client, audience, issuer, user), scopes, claims, credentials, auth header, and whether
 * authentication succeeded. Instances come either from the long positional constructor or from
 * ResponseBuilder. The builder's copy constructor lets a strategy start from an earlier response,
 * change only some fields and then call build().
 */
package com.zallador.apigateway.api.model.security.strategy;

import com.zallador.apigateway.api.model.security.ClaimsSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Object to store the response after Authentication using the strategies
 *
 */
public class AuthStrategyResponse {

	private final String clientId;
    private final String audience;
    private final String issuer;
    /**
     * Never null. It starts empty and the constructor copies into it, so a null scopes argument
     * leaves it empty.
     */
    private final List<String> scopes = new ArrayList<>();
    private final ClaimsSet claimsSet;
    private final boolean isAuthenticated;
    private final String incomingToken;
    private final String userName;
    private final String password;
    private final String authHeader;
    private final String userId;

    /**
     * Scopes are copied element by element into this object's own list, so later changes to the
     * caller's collection do not show here. Every other argument is stored by reference as given.
     */
    public AuthStrategyResponse(String incomingToken, String clientId, String audience, String issuer,
                                 Collection<String> scopes, ClaimsSet claimsSet, boolean isAuthenticated, String userName, String password, String authHeader, String userId) {
        this.claimsSet = claimsSet;
        this.clientId = clientId;
        if (scopes != null) {
            this.scopes.addAll(scopes);
        }
        this.isAuthenticated = isAuthenticated;
        this.audience = audience;
        this.issuer = issuer;
        this.incomingToken = incomingToken;
        this.userName = userName;
        this.password = password;
        this.authHeader = authHeader;
        this.userId = userId;
    }

    public String getUserId() {
		return userId;
	}

	public String getClientId() {
        return clientId;
    }

    /**
     * Returns the internal list itself, not a copy, so a caller adding or removing entries changes
     * this response's scopes.
     */
    public List<String> getScopes() {
        return scopes;
    }

    public ClaimsSet getClaimsSet() {
        return claimsSet;
    }

    public String getIncomingToken() {
        return incomingToken;
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    public String getAudience() {
        return audience;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getAuthHeader() {
        return authHeader;
    }

    /**
     * Builder for Building the Authentication Response Object
     */
    public static class ResponseBuilder {
        private String clientId;
        private String audience;
        private String issuer;
        /**
         * Owned by the builder. withScopes replaces the contents, not the list, and the
         * constructor copies it on build, so one builder can produce several responses that do not
         * share a scopes list.
         */
        private List<String> scopes = new ArrayList<>();
        private ClaimsSet claimsSet;
        /**
         * Defaults to false, so a response built without withIsAuthenticated(true) reports that
         * authentication did not succeed.
         */
        private boolean isAuthenticated;
        private String incomingToken;
        private String userName;
        private String password;
        private String authHeader;
        private String userId;

        public ResponseBuilder() {
        }

        /**
         * Copies every field of an existing response, with scopes going into the builder's own
         * list, so modifying the copy leaves the original unchanged. For example, new
         * ResponseBuilder(r).withIsAuthenticated(true).build() yields r with only the flag
         * changed.
         */
        public ResponseBuilder(AuthStrategyResponse doc) {
            if(doc != null) { //if we are passing a null doc, a default response builder is build
                this.clientId = doc.clientId;
                this.audience = doc.audience;
                this.issuer = doc.issuer;
                this.scopes.addAll(doc.scopes);
                this.claimsSet = doc.claimsSet;
                this.isAuthenticated = doc.isAuthenticated;
                this.incomingToken = doc.incomingToken;
                this.userName = doc.userName;
                this.password = doc.password;
                this.authHeader = doc.authHeader;
                this.userId = doc.userId;
            }
        }

        public ResponseBuilder withIncomingToken(String incomingToken) {
            this.incomingToken = incomingToken;
            return this;
        }

        public ResponseBuilder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public ResponseBuilder withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public ResponseBuilder withAudience(String audience) {
            this.audience = audience;
            return this;
        }

        public ResponseBuilder withIssuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public ResponseBuilder withUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public ResponseBuilder withPassword(String password) {
            this.password = password;
            return this;
        }

        public ResponseBuilder withAuthHeader(String authHeader) {
            this.authHeader = authHeader;
            return this;
        }

        /**
         * A null argument is ignored and keeps the current scopes, while an empty list clears
         * them. For example, a builder holding [read] still builds [read] after withScopes(null),
         * but builds [] after withScopes(List.of()).
         */
        public ResponseBuilder withScopes(List<String> scopes) {
            if (scopes != null) {
                this.scopes.clear(); //ensures old scopes are removed
                this.scopes.addAll(scopes);
            }
            return this;
        }

        public ResponseBuilder withClaimsSet(ClaimsSet claimsSet) {
            this.claimsSet = claimsSet;
            return this;
        }

        public ResponseBuilder withIsAuthenticated(boolean isAuthenticated) {
            this.isAuthenticated = isAuthenticated;
            return this;
        }

        /**
         * Can be called repeatedly; each call creates a new response from the builder's current
         * values.
         */
        public AuthStrategyResponse build() {
            return new AuthStrategyResponse(
                    incomingToken,
                    clientId,
                    audience,
                    issuer,
                    scopes,
                    claimsSet,
                    isAuthenticated,
                    userName,
                    password,
                    authHeader,
                    userId);
        }
    }
}
