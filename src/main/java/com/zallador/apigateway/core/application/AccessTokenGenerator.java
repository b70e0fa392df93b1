package com.zallador.apigateway.core.application;

import com.zallador.apigateway.api.model.application.AccessToken;

/**
 * Generator of access tokens.
 */
public interface AccessTokenGenerator<T extends AccessToken> {

    /**
     * Generate and return an access token.
     *
     * @return Generated access token.
     */
    T generate();
}
