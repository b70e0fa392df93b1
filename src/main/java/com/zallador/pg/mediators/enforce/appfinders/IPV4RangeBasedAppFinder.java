package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;

/**
 * Finds applications by the IPv4 address of the client: indexes the IPv4 address ranges ("from-to" or single addresses) of the IP address range identifiers.
 */
public final class IPV4RangeBasedAppFinder extends IdentifierValuesMapper {

    private static final IPV4RangeBasedAppFinder INSTANCE = new IPV4RangeBasedAppFinder();

    private IPV4RangeBasedAppFinder() {
        super(IdentifierType.ipAddressRange, false, v -> !v.contains(":"));
    }

    public static IPV4RangeBasedAppFinder getInstance() {
        return INSTANCE;
    }
}
