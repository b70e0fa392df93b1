package com.zallador.apigateway.core.security.jwt;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.core.security.oauth2.OAuth2TokenValidator;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.init.BeanConfigUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * What the JWT based strategies share: reading tokens and claims, checking the signing algorithm
 * family and the validity period, and building the authentication response.
 */
public final class JWTStrategySupport {

    private JWTStrategySupport() {
    }

    /** The token as a JWT, or null when it is not one. */
    public static JWT parse(String token) {
        if (token == null || token.trim().isEmpty()) {
            return null;
        }
        try {
            return JWTParser.parse(token.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** True when the token is signed with an HMAC algorithm (HS256, HS384, HS512). */
    public static boolean isHMACSigned(JWT jwt) {
        Algorithm algorithm = jwt == null ? null : jwt.getHeader().getAlgorithm();
        return algorithm instanceof JWSAlgorithm && JWSAlgorithm.Family.HMAC_SHA.contains(algorithm);
    }

    /** True when the token is signed with an RSA algorithm (RS* or PS*). */
    public static boolean isRSASigned(JWT jwt) {
        Algorithm algorithm = jwt == null ? null : jwt.getHeader().getAlgorithm();
        return algorithm instanceof JWSAlgorithm && JWSAlgorithm.Family.RSA.contains(algorithm);
    }

    /** The claims of the token, read without checking its signature; null when they cannot be read. */
    public static ClaimsSet readClaims(JWT jwt) {
        try {
            return jwt == null ? null : toClaimsSet(jwt.getJWTClaimsSet());
        } catch (ParseException e) {
            return null;
        }
    }

    public static ClaimsSet toClaimsSet(JWTClaimsSet claims) {
        return ClaimsSet.buildFrom(claims.toJSONObject());
    }

    /** True when the token has not expired and is already valid ("exp" and "nbf" claims). */
    public static boolean isCurrent(JWTClaimsSet claims) {
        Date now = new Date();
        Date expiry = claims.getExpirationTime();
        Date notBefore = claims.getNotBeforeTime();
        return (expiry == null || now.before(expiry)) && (notBefore == null || !now.before(notBefore));
    }

    /** The client the token was issued to: the "client_id", "azp" or "cid" claim. */
    public static String getClientId(ClaimsSet claims) {
        for (String name : new String[] { "client_id", "azp", "cid" }) {
            Object value = claims == null || claims.getRawClaims() == null ? null : claims.getRawClaims().get(name);
            if (value != null) {
                return value.toString();
            }
        }
        return null;
    }

    public static String getStringClaim(ClaimsSet claims, String name) {
        Object value = claims == null || claims.getRawClaims() == null ? null : claims.getRawClaims().get(name);
        return value == null ? null : value.toString();
    }

    /** True when no audience is required, or the token names it in "aud". */
    public static boolean hasAudience(ClaimsSet claims, String audience) {
        return isBlank(audience) || OAuth2TokenValidator.getAudience(claims).contains(audience);
    }

    /** True when no client is required, or the token was issued to it. */
    public static boolean hasClientId(ClaimsSet claims, String clientId) {
        return isBlank(clientId) || clientId.equals(getClientId(claims));
    }

    /** True when the token's "iss" is the issuer of the auth server alias, by which its keys are found. */
    public static boolean isIssuedBy(ClaimsSet claims, String authServerAlias) {
        IAliasManager aliasManager = BeanConfigUtil.getInstance().getBean("aliasManager");
        Alias alias = aliasManager == null || authServerAlias == null ? null : aliasManager.getAlias(authServerAlias);
        AuthServerAlias.LocalIntrospectionConfig config = alias instanceof AuthServerAlias
                ? ((AuthServerAlias) alias).getLocalIntrospectionConfig() : null;
        return config != null && !isBlank(config.getIssuer()) && config.getIssuer().equals(getStringClaim(claims, "iss"));
    }

    /** The audience the token was accepted for: the required one, else the token's first "aud". */
    public static String acceptedAudience(ClaimsSet claims, String audience) {
        List<String> audiences = OAuth2TokenValidator.getAudience(claims);
        return isBlank(audience) && !audiences.isEmpty() ? audiences.get(0) : audience;
    }

    /** The response for a token whose claims were (or were not) verified. */
    public static AuthStrategyResponse response(String incomingToken, ClaimsSet claims, boolean authenticated,
                                                String audience) {
        List<String> scopes = OAuth2TokenValidator.getScopes(claims);
        String subject = getStringClaim(claims, "sub");
        return new AuthStrategyResponse.ResponseBuilder()
                .withIncomingToken(incomingToken)
                .withClaimsSet(claims)
                .withClientId(getClientId(claims))
                .withIssuer(getStringClaim(claims, "iss"))
                .withAudience(audience)
                .withScopes(scopes)
                .withUserName(subject)
                .withUserId(subject)
                .withIsAuthenticated(authenticated)
                .build();
    }

    /** The response for a token that was not accepted. */
    public static AuthStrategyResponse rejected(String incomingToken) {
        return new AuthStrategyResponse.ResponseBuilder().withIncomingToken(incomingToken).withIsAuthenticated(false).build();
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
