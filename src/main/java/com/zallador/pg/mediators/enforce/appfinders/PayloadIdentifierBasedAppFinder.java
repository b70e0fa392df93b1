package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;

/**
 * Finds applications by a value taken from the request payload: indexes the payload element identifiers.
 */
public final class PayloadIdentifierBasedAppFinder extends IdentifierValuesMapper {

    private static final PayloadIdentifierBasedAppFinder INSTANCE = new PayloadIdentifierBasedAppFinder();

    private PayloadIdentifierBasedAppFinder() {
        super(IdentifierType.payloadElement, false, null);
    }

    public static PayloadIdentifierBasedAppFinder getInstance() {
        return INSTANCE;
    }
}
