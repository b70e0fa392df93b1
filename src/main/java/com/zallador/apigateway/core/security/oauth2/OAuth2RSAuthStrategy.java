/*
 * Checks OAuth2 access tokens that are RSA-signed JWTs entirely inside the gateway. isApplicable
 * selects tokens that parse as RSA-signed JWTs whose claims carry this strategy's client id.
 * authenticate first has a JWTRSAuthStrategy, built from this strategy's own fields, verify the
 * signature. It then hands the verified response to an OAuth2JWTTokenValidator for the scope and
 * audience checks, and converts the outcome with the shared toResponse of the remote introspection
 * strategy. The supplier context that the validator lookup and the JWT strategy depend on arrives
 * only through the Builder.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.NonGatewayEntitySupplierType;
import com.zallador.apigateway.api.SupplierContext;

import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.jwt.JWTRSAuthStrategy;
import com.zallador.apigateway.core.security.jwt.JWTStrategySupport;

import java.util.function.Function;

/**
 * Validates OAuth2 access tokens locally, without asking the authorization server: the token is a
 * JWT signed with an RSA key of the authorization server, verified by the JWT strategy of {@link #getJwtAuthStrategy()}; then its scopes must
 * grant the requested resource and its audience, when it has one, must be accepted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = JsonDeserializer.None.class)
public class OAuth2RSAuthStrategy extends ScopedBaseStrategy<String, OAuth2RSAuthStrategy>
        implements OAuth2LocalRSIntrospectionStrategy {

    /**
     * The JSON creator always passes a null supplier context, so a strategy read from JSON gets
     * one only when it is rebuilt through the Builder.
     */
    @JsonCreator
    public OAuth2RSAuthStrategy(@JsonProperty("id") String id,
                                @JsonProperty("name") String name,
                                @JsonProperty("description") String description,
                                @JsonProperty("authServerAlias") String authServerAlias,
                                @JsonProperty("clientId") String clientId,
                                @JsonProperty("audience") String audience,
                                @JsonProperty("dcrConfig") DynamicClientRegistrationConfig dcrConfig,
                                @JsonProperty("clientRegistration") ClientRegistration clientRegistration) {
        this(id, name, description, authServerAlias, null, clientId, audience, dcrConfig, clientRegistration);
    }

    private OAuth2RSAuthStrategy(String id, String name, String description, String authServerAlias,
                                 SupplierContext supplierContext, String clientId, String audience,
                                 DynamicClientRegistrationConfig dcrConfig, ClientRegistration clientRegistration) {
        // The OAUTH2_LOCAL_RSA tag is what tells this strategy apart from the remote one, which
        // passes Type.OAUTH2 with otherwise the same arguments.
        super(Type.OAUTH2_LOCAL_RSA, id, name, description, authServerAlias, supplierContext, clientId, audience, dcrConfig,
                clientRegistration);

    }

    @Override
    protected Class<String> tokenType() {
        return String.class;
    }

    @Override
    protected Builder toBuilder() {
        return new Builder(this);
    }

    /** The JWT strategy, with this strategy's id, alias and client, that verifies the tokens. */
    @JsonIgnore
    @Override
    public JWTRSAuthStrategy getJwtAuthStrategy() {
        // A new JWT strategy is built on every call, so it always carries this strategy's current
        // id, alias, supplier context and client id.
        return new JWTRSAuthStrategy(id, name, description, authServerAlias, supplierContext, null, clientId);
    }

    @Override
    public boolean isApplicable(String token) {
        // All three checks must hold; a null parse result short-circuits before the signature type
        // or claims are read.
        JWT jwt = JWTStrategySupport.parse(token);
        return jwt != null && JWTStrategySupport.isRSASigned(jwt)
                && JWTStrategySupport.hasClientId(JWTStrategySupport.readClaims(jwt), clientId);
    }

    @Override
    public AuthStrategyResponse authenticate(String token, IdentityContext identityContext) {
        JWT jwt = JWTStrategySupport.parse(token);
        // A token that does not parse as a JWT is rejected here, without ever reaching signature
        // verification.
        if (jwt == null) {
            return JWTStrategySupport.rejected(token);
        }
        // The signature is verified before anything else, and a failed response is returned
        // unchanged, so the scope and audience checks only ever see verified claims.
        AuthStrategyResponse verified = getJwtAuthStrategy().authenticate(jwt, identityContext);
        if (!verified.isAuthenticated()) {
            return verified;
        }
        // With no supplier context, or no validator supplier, a plain OAuth2JWTTokenValidator is
        // used; otherwise the validator is chosen by the authorization server alias.
        Function<String, OAuth2JWTTokenValidator> validators = supplierContext == null ? null
                : supplierContext.getSupplier(NonGatewayEntitySupplierType.OAUTH2_JWT_VALIDATOR, OAuth2JWTTokenValidator.class);
        OAuth2JWTTokenValidator validator = validators == null ? new OAuth2JWTTokenValidator() : validators.apply(authServerAlias);
        // The verified response travels as the previous response, and the validator reads scopes
        // and audiences from its claims rather than parsing the token again.
        OAuth2ValidationResponse validation = validator.validate(
                new OpaqueOAuth2AccessToken(token, authServerAlias, audience, identityContext, supplierContext, verified));
        // Sharing the remote strategy's conversion makes both strategies fill their responses the
        // same way, with isAuthenticated taken from the validator's valid flag.
        return OAuth2RemoteIntrospectionAuthStrategy.toResponse(token, validation);
    }

    /**
     * Builder of the strategy.
     */
    public static class Builder extends ScopedBuilder<OAuth2RSAuthStrategy, String, Builder> {

        public Builder() {
            super();
        }

        public Builder(OAuth2RSAuthStrategy strategy) {
            super(strategy);

        }

        @Override
        public Builder newInstance() {
            return new Builder();
        }

        @Override
        public Builder getThis() {
            return this;
        }

        @Override
        public OAuth2RSAuthStrategy build() {
            // Unlike the JSON creator, build passes the builder's supplier context on to the
            // strategy.
            return new OAuth2RSAuthStrategy(id, name, description, authServerAlias, supplierContext, clientId, audience,
                    dcrConfig, clientRegistration);
        }
    }
}
