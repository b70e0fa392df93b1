package com.zallador.apigateway.api;

/**
 * Supplier type for non {@link GatewayEntity}s.
 */
public enum NonGatewayEntitySupplierType implements SupplierType {

    /**
     * Supplier to get certificate objects.
     */
    CERTIFICATES,

    /** RS JWT validator. */
    JWT_RS_VALIDATOR,

    /** HS JWT validator. */
    JWT_HS_VALIDATOR,

    /** OAuth2 JWT validator. */
    OAUTH2_JWT_VALIDATOR,

    /** OAuth2 opaque validator. */
    OAUTH2_OPAQUE_VALIDATOR,

    /** List of apis consuming the entity. */
    CONSUMING_APIS,

    /**
     * Supplier to get {@link AccessTokenRefresher} object.
     */
    ACCESS_TOKEN_REFRESHER,
    /**
     * Supplier to get {@link com.zallador.apigateway.api.model.AccessTokenFetcher} object.
     */
    ACCESS_TOKEN_FETCHER
}
