/*
 * Validates OAuth2 access tokens through an ISOAuth2TokenValidator. It looks that validator up in
 * the supplier context under OAUTH2_OPAQUE_VALIDATOR, keyed by the authorization server alias. The
 * two-argument authenticate delegates to the three-argument one with no previous response. The
 * three-argument form wraps the token, alias, required audience, request context, supplier context
 * and any earlier response in an OpaqueOAuth2AccessToken for the validator. toResponse turns the
 * validator's result into an AuthStrategyResponse and is also used by OAuth2RSAuthStrategy, so
 * both strategies report results alike.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zallador.apigateway.api.NonGatewayEntitySupplierType;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.jwt.JWTStrategySupport;

import java.util.function.Function;

/**
 * Validates OAuth2 access tokens by asking the authorization server (token introspection). The
 * token's scopes must grant the requested resource, and its audience, when it has one, must be
 * accepted for the request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = JsonDeserializer.None.class)
public class OAuth2RemoteIntrospectionAuthStrategy
        extends ScopedBaseStrategy<String, OAuth2RemoteIntrospectionAuthStrategy> {

    @JsonCreator
    public OAuth2RemoteIntrospectionAuthStrategy(@JsonProperty("id") String id,
                                                 @JsonProperty("name") String name,
                                                 @JsonProperty("description") String description,
                                                 @JsonProperty("authServerAlias") String authServerAlias,
                                                 @JsonProperty("clientId") String clientId,
                                                 @JsonProperty("audience") String audience,
                                                 @JsonProperty("dcrConfig") DynamicClientRegistrationConfig dcrConfig,
                                                 @JsonProperty("clientRegistration") ClientRegistration clientRegistration) {
        // The JSON creator leaves the supplier context null, and without one authenticate rejects
        // every token, so a usable instance comes from the Builder.
        this(id, name, description, authServerAlias, null, clientId, audience, dcrConfig, clientRegistration);
    }

    private OAuth2RemoteIntrospectionAuthStrategy(String id, String name, String description, String authServerAlias,
                                                  SupplierContext supplierContext, String clientId, String audience,
                                                  DynamicClientRegistrationConfig dcrConfig,
                                                  ClientRegistration clientRegistration) {
        // Same arguments as the local RSA strategy; only the type tag OAUTH2 differs.
        super(Type.OAUTH2, id, name, description, authServerAlias, supplierContext, clientId, audience, dcrConfig,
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

    /** Any token can be introspected. */
    @Override
    public boolean isApplicable(String token) {
        // isBlank treats null and whitespace-only strings as blank, so "  " is not applicable,
        // while any other string is, whether or not it is a JWT.
        return !isBlank(token);
    }

    @Override
    public AuthStrategyResponse authenticate(String token, IdentityContext identityContext) {
        // A null previous response means the validator has no earlier result to reuse.
        return authenticate(token, identityContext, null);
    }

    /**
     * Introspects the token, or, when an earlier strategy already validated it, reuses that
     * strategy's response and checks only the audience.
     */
    @Override
    public AuthStrategyResponse authenticate(String token, IdentityContext identityContext, AuthStrategyResponse response) {
        // validators stays null when there is no supplier context or when the context supplies no
        // validator function.
        Function<String, ISOAuth2TokenValidator> validators = supplierContext == null ? null
                : supplierContext.getSupplier(NonGatewayEntitySupplierType.OAUTH2_OPAQUE_VALIDATOR, ISOAuth2TokenValidator.class);
        if (validators == null) {
            // Missing validator infrastructure yields a rejection, so the token is never accepted
            // without a check.
            return JWTStrategySupport.rejected(token);
        }
        // An earlier strategy's response, when given, is carried inside the token object for the
        // validator to reuse.
        OAuth2ValidationResponse validation = validators.apply(authServerAlias).validate(
                new OpaqueOAuth2AccessToken(token, authServerAlias, audience, identityContext, supplierContext, response));
        return toResponse(token, validation);
    }

    /**
     * Package-private and static so OAuth2RSAuthStrategy can reuse it. The incoming token is the
     * validator's access token, or the raw token when that is null. For example, a validation
     * whose access token is null still reports the token the caller sent. The issuer comes from
     * the "iss" claim, and isAuthenticated follows isValid.
     */
    static AuthStrategyResponse toResponse(String token, OAuth2ValidationResponse validation) {
        return new AuthStrategyResponse.ResponseBuilder()
                .withIncomingToken(validation.getAccessToken() == null ? token : validation.getAccessToken())
                .withClaimsSet(validation.getClaimsSet())
                .withScopes(validation.getScopes())
                .withClientId(validation.getClientId())
                .withUserName(validation.getResourceOwner())
                .withUserId(validation.getUserId())
                .withAudience(validation.getAudience())
                .withIssuer(JWTStrategySupport.getStringClaim(validation.getClaimsSet(), "iss"))
                .withIsAuthenticated(validation.isValid())
                .build();
    }

    /**
     * Builder of the strategy.
     */
    public static class Builder extends ScopedBuilder<OAuth2RemoteIntrospectionAuthStrategy, String, Builder> {

        public Builder() {
            super();
        }

        public Builder(OAuth2RemoteIntrospectionAuthStrategy strategy) {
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
        public OAuth2RemoteIntrospectionAuthStrategy build() {
            // build is the one path that hands a supplier context to the strategy.
            return new OAuth2RemoteIntrospectionAuthStrategy(id, name, description, authServerAlias, supplierContext,
                    clientId, audience, dcrConfig, clientRegistration);
        }
    }
}
