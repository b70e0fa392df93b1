package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.core.security.jwt.JWTRSAuthStrategy;

/**
 * A strategy that validates OAuth2 access tokens locally, as JWTs signed with an RSA key of the
 * authorization server.
 */
public interface OAuth2LocalRSIntrospectionStrategy {

    String getId();

    /** The JWT strategy that verifies the tokens' signatures. */
    JWTRSAuthStrategy getJwtAuthStrategy();
}
