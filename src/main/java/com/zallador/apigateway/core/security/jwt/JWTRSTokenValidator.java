package com.zallador.apigateway.core.security.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.apigateway.core.security.oauth2.OAuth2JWTTokenValidator;
import com.zallador.apigateway.core.security.oauth2.OAuth2TokenValidator;

import java.text.ParseException;
import java.util.List;
import java.util.function.Function;

/**
 * Validates a JWT signed with an RSA key (RS* or PS*): the public key named by the token's key id
 * ("kid") must verify the signature and the token must be within its validity period. The result
 * is the token's claims, or null when it is not valid.
 */
public class JWTRSTokenValidator implements TokenValidator<ClaimsSet, JWTRSTokenValidator.RSToken, JWT> {

    @Override
    public ClaimsSet validate(RSToken token) {
        if (token == null || !(token.getJwt() instanceof SignedJWT) || token.getKeySupplier() == null) {
            return null;
        }
        SignedJWT jwt = (SignedJWT) token.getJwt();
        String jwk = token.getKeySupplier().apply(jwt.getHeader().getKeyID());
        if (JWTStrategySupport.isBlank(jwk)) {
            return null;
        }
        try {
            if (!jwt.verify(new RSASSAVerifier(RSAKey.parse(jwk)))) {
                return null;
            }
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            return JWTStrategySupport.isCurrent(claims) ? JWTStrategySupport.toClaimsSet(claims) : null;
        } catch (JOSEException | ParseException e) {
            // not an RSA key, or claims that cannot be read
            return null;
        }
    }

    /**
     * The audience of the token accepted for the request, or null. A required audience (of the
     * strategy) must be among the token's audiences. Otherwise an audience is accepted when an
     * OAuth scope mapping with that audience is granted by the token's scopes and covers the
     * requested resource.
     */
    public static String matchAPIAudience(List<String> tokenAudiences, List<String> tokenScopes,
                                          IdentityContext identityContext, SupplierContext supplierContext,
                                          String audience, String authServerAlias) {
        if (tokenAudiences == null || tokenAudiences.isEmpty()) {
            return null;
        }
        if (!JWTStrategySupport.isBlank(audience)) {
            return tokenAudiences.contains(audience) ? audience : null;
        }
        if (supplierContext == null || tokenScopes == null) {
            return null;
        }
        String requestUri = OAuth2TokenValidator.getRequestUri(identityContext);
        for (String tokenAudience : tokenAudiences) {
            for (GatewayScope scope : OAuth2JWTTokenValidator.findGatewayScopes(ReverseIndexType.audience, tokenAudience, supplierContext)) {
                if (tokenAudience.equals(scope.getAudience())
                        && OAuth2JWTTokenValidator.isGrantedBy(scope, tokenScopes, authServerAlias)
                        && OAuth2JWTTokenValidator.coversRequest(scope, requestUri, supplierContext)) {
                    return tokenAudience;
                }
            }
        }
        return null;
    }

    /**
     * A JWT with the source of the public keys that may have signed it (key id to JWK JSON text).
     */
    public static class RSToken {

        private final JWT jwt;
        private final Function<String, String> keySupplier;

        public RSToken(JWT jwt, Function<String, String> keySupplier) {
            this.jwt = jwt;
            this.keySupplier = keySupplier;
        }

        public JWT getJwt() {
            return jwt;
        }

        public Function<String, String> getKeySupplier() {
            return keySupplier;
        }
    }
}
