/*
 * Validates OAuth2 access tokens that arrive as plain strings. authenticate parses the token and
 * passes it to a JWTHSAuthStrategy built on each call from this strategy's fields. That delegate
 * checks the signature, validity period and client. If it succeeds, the raw token and the verified
 * response go to an OAuth2JWTTokenValidator for the scope and audience checks.
 * OAuth2RemoteIntrospectionAuthStrategy.toResponse turns that validation into the result. The
 * secret uses the same handle form as the JWT strategy, id plus SECRET_HANDLE_SUFFIX, and is
 * written and removed through the ScopedBaseStrategy hooks overridden here.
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
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.jwt.JWTHSAuthStrategy;
import com.zallador.apigateway.core.security.jwt.JWTStrategySupport;

import java.util.function.Function;

/**
 * Validates OAuth2 access tokens locally, without asking the authorization server: the token is a
 * JWT signed with a shared secret (the client secret, kept in the secrets store), verified by the JWT strategy of {@link #getJwtAuthStrategy()}; then its scopes must
 * grant the requested resource and its audience, when it has one, must be accepted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = JsonDeserializer.None.class)
public class OAuth2HSAuthStrategy extends ScopedBaseStrategy<String, OAuth2HSAuthStrategy>
        implements OAuth2LocalHSIntrospectionStrategy {

    /**
     * The mask handle of this secret is set in the constructor and set again each time
     * getJwtAuthStrategy builds a delegate with it.
     */
    private final PassmanSecret secret;

    @JsonCreator
    public OAuth2HSAuthStrategy(@JsonProperty("id") String id,
                                @JsonProperty("name") String name,
                                @JsonProperty("description") String description,
                                @JsonProperty("authServerAlias") String authServerAlias,
                                @JsonProperty("clientId") String clientId,
                                @JsonProperty("audience") String audience,
                                @JsonProperty("dcrConfig") DynamicClientRegistrationConfig dcrConfig,
                                @JsonProperty("clientRegistration") ClientRegistration clientRegistration,
                                @JsonProperty("secret") PassmanSecret secret) {
        // The JSON path passes no supplier context, so authenticate then uses new default
        // validators.
        this(id, name, description, authServerAlias, null, clientId, audience, dcrConfig, clientRegistration, secret);
    }

    private OAuth2HSAuthStrategy(String id, String name, String description, String authServerAlias,
                                 SupplierContext supplierContext, String clientId, String audience,
                                 DynamicClientRegistrationConfig dcrConfig, ClientRegistration clientRegistration,
                                 PassmanSecret secret) {
        super(Type.OAUTH2_LOCAL_HSA, id, name, description, authServerAlias, supplierContext, clientId, audience, dcrConfig,
                clientRegistration);
        this.secret = secret;
        if (secret != null) {
            // The same handle form as JWTHSAuthStrategy.secretMask, so both strategies store one
            // secret under one handle; for id "abc" the handle is "abc-hs-secret".
            secret.setMaskable(() -> new com.zallador.apigateway.api.model.MaskableEntity.Maskable.MaskHandle(
                    getId() + JWTHSAuthStrategy.SECRET_HANDLE_SUFFIX));
        }
    }

    /** The shared secret the tokens are signed with. */
    public PassmanSecret getSecret() {
        return secret;
    }

    @Override
    protected void writeOwnSecrets(SecretsStore secretsStore) {
        // Skipped without a secret, store or writer.
        if (secret != null && secretsStore != null && secretsStore.getWriter() != null) {
            secret.writeSecret(secretsStore.getWriter());
        }
    }

    @Override
    protected void removeOwnSecrets(SecretsStore secretsStore) {
        // Nothing is removed without a cleaner or an id.
        if (hasCleaner(secretsStore) && id != null) {
            secretsStore.getCleaner().removeSecret(id + JWTHSAuthStrategy.SECRET_HANDLE_SUFFIX);
        }
    }

    @Override
    protected Class<String> tokenType() {
        // Tokens are kept as strings and parsed on each call.
        return String.class;
    }

    @Override
    protected Builder toBuilder() {
        return new Builder(this);
    }

    /** The JWT strategy, with this strategy's id, alias and client, that verifies the tokens. */
    @JsonIgnore
    @Override
    public JWTHSAuthStrategy getJwtAuthStrategy() {
        // Built fresh on each call, with audience null so the delegate does not enforce audience;
        // the OAuth2 validator checks it later. Its constructor points the secret's handle at the
        // delegate, and with the same id the handle string stays the same.
        return new JWTHSAuthStrategy(id, name, description, authServerAlias, supplierContext, secret, null, clientId);
    }

    @Override
    public boolean isApplicable(String token) {
        JWT jwt = JWTStrategySupport.parse(token);
        // The claims here are unverified; if they cannot be read, hasClientId gets null and passes
        // only when no client is required.
        return jwt != null && JWTStrategySupport.isHMACSigned(jwt)
                && JWTStrategySupport.hasClientId(JWTStrategySupport.readClaims(jwt), clientId);
    }

    @Override
    public AuthStrategyResponse authenticate(String token, IdentityContext identityContext) {
        JWT jwt = JWTStrategySupport.parse(token);
        if (jwt == null) {
            // Text that is not a JWT is rejected, and the raw text is kept as the incoming token.
            return JWTStrategySupport.rejected(token);
        }
        AuthStrategyResponse verified = getJwtAuthStrategy().authenticate(jwt, identityContext);
        if (!verified.isAuthenticated()) {
            // A failed verification is returned as it is, without the scope check.
            return verified;
        }
        Function<String, OAuth2JWTTokenValidator> validators = supplierContext == null ? null
                : supplierContext.getSupplier(NonGatewayEntitySupplierType.OAUTH2_JWT_VALIDATOR, OAuth2JWTTokenValidator.class);
        // A supplied validator is chosen by the auth server alias.
        OAuth2JWTTokenValidator validator = validators == null ? new OAuth2JWTTokenValidator() : validators.apply(authServerAlias);
        // The verified response goes with the token, so the validator can use claims already
        // checked.
        OAuth2ValidationResponse validation = validator.validate(
                new OpaqueOAuth2AccessToken(token, authServerAlias, audience, identityContext, supplierContext, verified));
        return OAuth2RemoteIntrospectionAuthStrategy.toResponse(token, validation);
    }

    /**
     * Builder of the strategy.
     */
    public static class Builder extends ScopedBuilder<OAuth2HSAuthStrategy, String, Builder> {

        private PassmanSecret secret;

        public Builder() {
            super();
        }

        public Builder(OAuth2HSAuthStrategy strategy) {
            super(strategy);
            // The secret is copied so that build gives back an equal strategy.
            this.secret = strategy.secret;
        }

        public Builder withSecret(PassmanSecret secret) {
            this.secret = secret;
            return this;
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
        public OAuth2HSAuthStrategy build() {
            // Unlike the JSON constructor, this passes the builder's supplier context on to the
            // strategy.
            return new OAuth2HSAuthStrategy(id, name, description, authServerAlias, supplierContext, clientId, audience,
                    dcrConfig, clientRegistration, secret);
        }
    }
}
