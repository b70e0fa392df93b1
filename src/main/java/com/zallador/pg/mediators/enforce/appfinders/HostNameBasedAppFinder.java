package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;

/**
 * Finds applications by the host name of the client: indexes the host name identifiers (case-insensitive).
 */
public final class HostNameBasedAppFinder extends IdentifierValuesMapper {

    private static final HostNameBasedAppFinder INSTANCE = new HostNameBasedAppFinder();

    private HostNameBasedAppFinder() {
        super(IdentifierType.hostNameAddress, true, null);
    }

    public static HostNameBasedAppFinder getInstance() {
        return INSTANCE;
    }
}
