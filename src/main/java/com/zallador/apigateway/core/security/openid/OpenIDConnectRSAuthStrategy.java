/*
 * Authenticates JWTs signed with an RSA key by delegating signature verification to
 * JWTRSAuthStrategy, then checks the client and the configured audience in the claims.
 * isApplicable selects tokens by their algorithm and by an unverified read of their audience,
 * while authenticate verifies the token before it reads any claim. The expected client is
 * clientId, or else the registered client's id. Instances come from JSON through the @JsonCreator
 * constructor, without a supplier context, or from the Builder, which carries one.
 */
package com.zallador.apigateway.core.security.openid;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.jwt.JWTStrategySupport;
import com.zallador.apigateway.core.security.jwt.JWTRSAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.ScopedBaseStrategy;

/**
 * Validates OpenID Connect ID tokens of a client: JWTs signed with an RSA key of the authorization server, within their validity period,
 * whose audience names the client.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = JsonDeserializer.None.class)
public class OpenIDConnectRSAuthStrategy extends ScopedBaseStrategy<JWT, OpenIDConnectRSAuthStrategy> {

    /**
     * The constructor passes a null supplier context, which authenticate later hands to the
     * verifier.
     */
    @JsonCreator
    public OpenIDConnectRSAuthStrategy(@JsonProperty("id") String id,
                                       @JsonProperty("name") String name,
                                       @JsonProperty("description") String description,
                                       @JsonProperty("authServerAlias") String authServerAlias,
                                       @JsonProperty("clientId") String clientId,
                                       @JsonProperty("audience") String audience,
                                       @JsonProperty("dcrConfig") DynamicClientRegistrationConfig dcrConfig,
                                       @JsonProperty("clientRegistration") ClientRegistration clientRegistration) {
        this(id, name, description, authServerAlias, null, clientId, audience, dcrConfig, clientRegistration);
    }

    private OpenIDConnectRSAuthStrategy(String id, String name, String description, String authServerAlias,
                                        SupplierContext supplierContext, String clientId, String audience,
                                        DynamicClientRegistrationConfig dcrConfig, ClientRegistration clientRegistration) {
        super(Type.OPENID_CONNECT_RSA, id, name, description, authServerAlias, supplierContext, clientId, audience,
                dcrConfig, clientRegistration);
    }

    @Override
    protected Class<JWT> tokenType() {
        return JWT.class;
    }

    @Override
    protected Builder toBuilder() {
        return new Builder(this);
    }

    /** The client the ID tokens are issued to: the client id, or the registered client's id. */
    private String expectedClientId() {
        // Example: a blank clientId with registration id "reg" gives "reg"; a set clientId is used
        // as it stands.
        if (!isBlank(clientId)) {
            return clientId;
        }
        return clientRegistration == null ? null : clientRegistration.getClientId();
    }

    @Override
    public boolean isApplicable(JWT token) {
        // Tokens that are not RSA-signed are declined before their claims are parsed.
        if (!JWTStrategySupport.isRSASigned(token)) {
            return false;
        }
        // The claims are read unverified, only to pick the strategy; the signature is checked in
        // authenticate.
        ClaimsSet claims = JWTStrategySupport.readClaims(token);
        String client = expectedClientId();
        return claims != null && !isBlank(client) && JWTStrategySupport.hasAudience(claims, client);
    }

    @Override
    public AuthStrategyResponse authenticate(JWT token, IdentityContext identityContext) {
        String incoming = token.getParsedString();
        // The supplier context and the server alias are passed because the keys belong to the
        // authorization server, not to the client; a null result means the token was not verified.
        ClaimsSet claims = JWTRSAuthStrategy.verify(token, supplierContext, authServerAlias);
        if (claims == null) {
            return JWTStrategySupport.rejected(incoming);
        }
        String client = expectedClientId();
        // Acceptance needs the audience claim to name the expected client and the configured
        // audience; a blank expected client always refuses the token.
        boolean accepted = !isBlank(client) && JWTStrategySupport.hasAudience(claims, client)
                && JWTStrategySupport.hasAudience(claims, audience);
        // The configured audience is reported, or the client when no audience is set.
        return JWTStrategySupport.response(incoming, claims, accepted, isBlank(audience) ? client : audience);
    }
    /**
     * Builder of the strategy.
     */
    public static class Builder extends ScopedBuilder<OpenIDConnectRSAuthStrategy, JWT, Builder> {

        public Builder() {
            super();
        }

        public Builder(OpenIDConnectRSAuthStrategy strategy) {
            super(strategy);
        }

        @Override
        public Builder newInstance() {
            // Returns a fresh, empty builder, not a copy.
            return new Builder();
        }

        @Override
        public Builder getThis() {
            return this;
        }

        @Override
        public OpenIDConnectRSAuthStrategy build() {
            // Passes on the builder's supplierContext, which the verification in authenticate
            // uses.
            return new OpenIDConnectRSAuthStrategy(id, name, description, authServerAlias, supplierContext, clientId,
                    audience, dcrConfig, clientRegistration);
        }
    }
}
