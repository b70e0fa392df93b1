package com.zallador.apigateway.core.security.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.core.security.TokenValidator;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Validates a JWT signed with a shared secret (HS256, HS384, HS512): the signature must verify
 * with the secret and the token must be within its validity period. The result is the token's
 * claims, or null when it is not valid.
 */
public class JWTHSTokenValidator implements TokenValidator<ClaimsSet, JWTHSTokenValidator.HSToken, JWT> {

    @Override
    public ClaimsSet validate(HSToken token) {
        if (token == null || !(token.getJwt() instanceof SignedJWT) || JWTStrategySupport.isBlank(token.getSecret())) {
            return null;
        }
        SignedJWT jwt = (SignedJWT) token.getJwt();
        try {
            if (!jwt.verify(new MACVerifier(token.getSecret().getBytes(StandardCharsets.UTF_8)))) {
                return null;
            }
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            return JWTStrategySupport.isCurrent(claims) ? JWTStrategySupport.toClaimsSet(claims) : null;
        } catch (JOSEException | ParseException e) {
            // a secret too short for the algorithm, or claims that cannot be read
            return null;
        }
    }

    /**
     * A JWT with the secret that must have signed it.
     */
    public static class HSToken {

        private final JWT jwt;
        private final String secret;

        public HSToken(JWT jwt, String secret) {
            this.jwt = jwt;
            this.secret = secret;
        }

        public JWT getJwt() {
            return jwt;
        }

        public String getSecret() {
            return secret;
        }
    }
}
