package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;

/**
 * Finds applications by the OAuth2 client of the access token: indexes the OAuth2 token identifiers.
 */
public final class OAuth2BasedAppFinder extends IdentifierValuesMapper {

    private static final OAuth2BasedAppFinder INSTANCE = new OAuth2BasedAppFinder();

    private OAuth2BasedAppFinder() {
        super(IdentifierType.oAuth2Token, false, null);
    }

    public static OAuth2BasedAppFinder getInstance() {
        return INSTANCE;
    }
}
