/*
 * Checks JWTs signed with an HMAC algorithm against a shared secret, as a strategy bound from
 * JSON. isApplicable screens a token by algorithm family and by its unverified client and audience
 * claims. authenticate then gets a JWTHSTokenValidator, either from the supplier context or a new
 * one, and checks the signature and validity period with the secret's text. It checks client and
 * audience again, this time on the verified claims. The lifecycle hooks write the secret through
 * the secrets store writer and remove it by the handle id plus SECRET_HANDLE_SUFFIX, so a stored
 * secret is found only through the strategy's id.
 */
package com.zallador.apigateway.core.security.jwt;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.NonGatewayEntitySupplierType;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.MaskableEntity;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.function.Function;

/**
 * Validates JWTs signed with a shared secret (HS256, HS384, HS512). The secret is kept in the
 * secrets store under a handle derived from the strategy id. Optionally the token must be issued
 * to a given client and carry a given audience.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(using = JsonDeserializer.None.class)
public class JWTHSAuthStrategy extends BaseStrategy<JWT, JWTHSAuthStrategy> {

    /** Suffix of the secrets store handle of the secret. */
    public static final String SECRET_HANDLE_SUFFIX = "-hs-secret";

    /**
     * The constructor points this secret's mask handle at the strategy being built, so passing the
     * same PassmanSecret object to another constructor points it at that strategy instead.
     */
    private final PassmanSecret secret;
    /**
     * A null or blank audience or clientId means no requirement: hasAudience and hasClientId then
     * return true.
     */
    private final String audience;
    private final String clientId;

    /**
     * Built from JSON without a supplier context, so authenticate falls back to a new
     * JWTHSTokenValidator.
     */
    @JsonCreator
    public JWTHSAuthStrategy(@JsonProperty("id") String id,
                             @JsonProperty("name") String name,
                             @JsonProperty("description") String description,
                             @JsonProperty("authServerAlias") String authServerAlias,
                             @JsonProperty("secret") PassmanSecret secret,
                             @JsonProperty("audience") String audience,
                             @JsonProperty("clientId") String clientId) {
        this(id, name, description, authServerAlias, null, secret, audience, clientId);
    }

    public JWTHSAuthStrategy(String id, String name, String description, String authServerAlias,
                             SupplierContext supplierContext, PassmanSecret secret, String audience, String clientId) {
        super(Type.JWT_HSA, id, name, description, authServerAlias, supplierContext);
        this.secret = secret;
        this.audience = audience;
        this.clientId = clientId;
        if (secret != null) {
            // The handle is not computed here; the lambda reads the id only when it is called.
            secret.setMaskable(secretMask(this));
        }
    }

    /** The handle of the secret of a strategy: its id plus {@link #SECRET_HANDLE_SUFFIX}. */
    static MaskableEntity.Maskable secretMask(BaseStrategy<?, ?> strategy) {
        // The id is read when the handle is asked for, not when the lambda is made; for id "abc"
        // the handle is "abc-hs-secret".
        return () -> new MaskableEntity.Maskable.MaskHandle(strategy.getId() + SECRET_HANDLE_SUFFIX);
    }

    public PassmanSecret getSecret() {
        return secret;
    }

    public String getAudience() {
        return audience;
    }

    public String getClientId() {
        return clientId;
    }

    @JsonIgnore
    @Override
    public Class<JWT> getTokenTypeClass() {
        return JWT.class;
    }

    @Override
    public boolean isApplicable(JWT token) {
        // The claims read below are not verified, so this check only selects the strategy and
        // grants nothing.
        if (!JWTStrategySupport.isHMACSigned(token)) {
            return false;
        }
        ClaimsSet claims = JWTStrategySupport.readClaims(token);
        // Claims that cannot be read make the token not applicable.
        return claims != null && JWTStrategySupport.hasClientId(claims, clientId) && JWTStrategySupport.hasAudience(claims, audience);
    }

    @Override
    public AuthStrategyResponse authenticate(JWT token, IdentityContext identityContext) {
        String incoming = token.getParsedString();
        // A supplied validator is chosen by this strategy's id.
        Function<String, JWTHSTokenValidator> validators = supplierContext == null ? null
                : supplierContext.getSupplier(NonGatewayEntitySupplierType.JWT_HS_VALIDATOR, JWTHSTokenValidator.class);
        JWTHSTokenValidator validator = validators == null ? new JWTHSTokenValidator() : validators.apply(id);
        // A null secret reaches the validator as null, and the validator returns null for a blank
        // secret, so the token is rejected.
        ClaimsSet claims = validator.validate(new JWTHSTokenValidator.HSToken(token, secret == null ? null : secret.getSecret()));
        if (claims == null) {
            return JWTStrategySupport.rejected(incoming);
        }
        // The checks are repeated on the verified claims because isApplicable saw only unverified
        // ones.
        boolean accepted = JWTStrategySupport.hasClientId(claims, clientId) && JWTStrategySupport.hasAudience(claims, audience);
        // The response carries the configured audience, which may be null, not the token's own
        // "aud".
        return JWTStrategySupport.response(incoming, claims, accepted, audience);
    }

    @Override
    public JWTHSAuthStrategy onCreate(SecretsStore secretsStore) {
        // A copy with a random UUID is made only when the id is missing; the copy's constructor
        // points the secret's handle at the new id before it is written.
        JWTHSAuthStrategy created = id != null ? this
                : new JWTHSAuthStrategy(UUID.randomUUID().toString(), name, description, authServerAlias, supplierContext,
                        secret, audience, clientId);
        created.writeSecret(secretsStore);
        return created;
    }

    @Override
    public JWTHSAuthStrategy onUpdate(AuthStrategy oldStrategy, SecretsStore secretsStore) {
        // The old strategy is not consulted; the secret is written under this strategy's current
        // id.
        writeSecret(secretsStore);
        return this;
    }

    @Override
    public void onDelete(SecretsStore secretsStore) {
        // Without a store, a cleaner or an id, nothing is removed.
        if (secretsStore != null && secretsStore.getCleaner() != null && id != null) {
            secretsStore.getCleaner().removeSecret(id + SECRET_HANDLE_SUFFIX);
        }
    }

    @Override
    public JWTHSAuthStrategy onLoad(SecretsStore secretsStore) {
        // Nothing is read from the store on load; the secret stays as it was deserialized.
        return this;
    }

    private void writeSecret(SecretsStore secretsStore) {
        // Writing is skipped without a secret, store or writer.
        if (secret != null && secretsStore != null && secretsStore.getWriter() != null) {
            secret.writeSecret(secretsStore.getWriter());
        }
    }

    @Override
    public Collection<String> indexClientId() {
        // A strategy with no required client is not added to the client index.
        return JWTStrategySupport.isBlank(clientId) ? Collections.emptyList() : Collections.singletonList(clientId);
    }

    @Override
    public Collection<String> indexAudience() {
        return JWTStrategySupport.isBlank(audience) ? Collections.emptyList() : Collections.singletonList(audience);
    }
}
