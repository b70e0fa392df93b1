/*
 * Checks JWTs signed with an RSA or PSS key of an authorization server. isApplicable requires the
 * RSA family, the configured client and audience on the unverified claims, and an "iss" equal to
 * the issuer in the alias's local introspection config. authenticate calls verify, which looks up
 * the public key by key id through the CERTIFICATES supplier of the alias and validates with a
 * supplied or new JWTRSTokenValidator. Client and audience are then checked again on the verified
 * claims. No secrets are kept, so the lifecycle hooks only give a new strategy an id.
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
 * Validates JWTs signed with an RSA key of the authorization server; the public keys come from the
 * server's JWK set (or its configured certificate), found by the token's key id. It applies to the
 * tokens of the server's issuer; optionally the token must be issued to a given client and carry a
 * given audience.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(using = JsonDeserializer.None.class)
public class JWTRSAuthStrategy extends BaseStrategy<JWT, JWTRSAuthStrategy> {

    private final String audience;
    private final String clientId;

    /**
     * This constructor sets no supplier context; while it stays null, verify returns null and
     * authenticate rejects every token.
     */
    @JsonCreator
    public JWTRSAuthStrategy(@JsonProperty("id") String id,
                             @JsonProperty("name") String name,
                             @JsonProperty("description") String description,
                             @JsonProperty("authServerAlias") String authServerAlias,
                             @JsonProperty("audience") String audience,
                             @JsonProperty("clientId") String clientId) {
        this(id, name, description, authServerAlias, null, audience, clientId);
    }

    public JWTRSAuthStrategy(String id, String name, String description, String authServerAlias,
                             SupplierContext supplierContext, String audience, String clientId) {
        super(Type.JWT_RSA, id, name, description, authServerAlias, supplierContext);
        this.audience = audience;
        this.clientId = clientId;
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
        if (!JWTStrategySupport.isRSASigned(token)) {
            return false;
        }
        ClaimsSet claims = JWTStrategySupport.readClaims(token);
        // The issuer is looked up through the alias manager bean; a token from another issuer does
        // not apply, since keys are found through this alias.
        return claims != null && JWTStrategySupport.hasClientId(claims, clientId) && JWTStrategySupport.hasAudience(claims, audience)
                && JWTStrategySupport.isIssuedBy(claims, authServerAlias);
    }

    @Override
    public AuthStrategyResponse authenticate(JWT token, IdentityContext identityContext) {
        String incoming = token.getParsedString();
        // Static and given its context and alias as arguments, so verify needs no strategy
        // instance.
        ClaimsSet claims = verify(token, supplierContext, authServerAlias);
        if (claims == null) {
            return JWTStrategySupport.rejected(incoming);
        }
        boolean accepted = JWTStrategySupport.hasClientId(claims, clientId) && JWTStrategySupport.hasAudience(claims, audience);
        // With no configured audience and "aud" of ["a", "b"], the response audience is "a"; with
        // audience "b" configured, it is "b".
        return JWTStrategySupport.response(incoming, claims, accepted, JWTStrategySupport.acceptedAudience(claims, audience));
    }

    /**
     * The verified claims of an RSA signed token of the authorization server, or null. The keys are
     * looked up through the supplier context's certificate supplier.
     */
    public static ClaimsSet verify(JWT token, SupplierContext supplierContext, String authServerAlias) {
        // There is no way to find keys without a context, so nothing verifies.
        if (supplierContext == null) {
            return null;
        }
        // The function maps a key id to JWK JSON text; if it is null, the validator returns null.
        Function<String, String> keys = supplierContext.getSupplier(NonGatewayEntitySupplierType.CERTIFICATES,
                authServerAlias, String.class);
        Function<String, JWTRSTokenValidator> validators = supplierContext.getSupplier(
                NonGatewayEntitySupplierType.JWT_RS_VALIDATOR, JWTRSTokenValidator.class);
        // A supplied validator is chosen by the auth server alias.
        JWTRSTokenValidator validator = validators == null ? new JWTRSTokenValidator() : validators.apply(authServerAlias);
        return validator.validate(new JWTRSTokenValidator.RSToken(token, keys));
    }

    @Override
    public JWTRSAuthStrategy onCreate(SecretsStore secretsStore) {
        // A random UUID is given only when no id is set; otherwise this same instance is kept.
        return id != null ? this
                : new JWTRSAuthStrategy(UUID.randomUUID().toString(), name, description, authServerAlias, supplierContext,
                        audience, clientId);
    }

    @Override
    public JWTRSAuthStrategy onUpdate(AuthStrategy oldStrategy, SecretsStore secretsStore) {
        // Nothing changes on update because the strategy holds no secret.
        return this;
    }

    @Override
    public void onDelete(SecretsStore secretsStore) {
        // no secrets to remove
    }

    @Override
    public JWTRSAuthStrategy onLoad(SecretsStore secretsStore) {
        // Nothing is loaded from the store.
        return this;
    }

    @Override
    public Collection<String> indexClientId() {
        // A strategy with no required client is not indexed by client.
        return JWTStrategySupport.isBlank(clientId) ? Collections.emptyList() : Collections.singletonList(clientId);
    }

    @Override
    public Collection<String> indexAudience() {
        return JWTStrategySupport.isBlank(audience) ? Collections.emptyList() : Collections.singletonList(audience);
    }
}
