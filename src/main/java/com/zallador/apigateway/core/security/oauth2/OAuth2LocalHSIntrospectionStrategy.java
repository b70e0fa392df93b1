package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.core.security.jwt.JWTHSAuthStrategy;

/**
 * A strategy that validates OAuth2 access tokens locally, as JWTs signed with a shared secret.
 */
public interface OAuth2LocalHSIntrospectionStrategy {

    String getId();

    /** The JWT strategy that verifies the tokens' signatures. */
    JWTHSAuthStrategy getJwtAuthStrategy();
}
