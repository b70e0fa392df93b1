package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;

/**
 * Finds applications by a custom token of the request: indexes the token identifiers.
 */
public final class TokenAppFinder extends IdentifierValuesMapper {

    private static final TokenAppFinder INSTANCE = new TokenAppFinder();

    private TokenAppFinder() {
        super(IdentifierType.token, false, null);
    }

    public static TokenAppFinder getInstance() {
        return INSTANCE;
    }
}
