package com.zallador.apigateway.model.accesstoken;

/**
 * Types of AccessToken
 *
 */
public enum AccessTokenType {

    /**
     * Constant names are kept exactly as they are written.
     */
    APIKey,

    OAuth2
}
