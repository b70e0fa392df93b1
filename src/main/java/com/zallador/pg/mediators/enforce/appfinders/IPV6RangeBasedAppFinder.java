package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;

/**
 * Finds applications by the IPv6 address of the client: indexes the IPv6 address ranges of the IP address range identifiers.
 */
public final class IPV6RangeBasedAppFinder extends IdentifierValuesMapper {

    private static final IPV6RangeBasedAppFinder INSTANCE = new IPV6RangeBasedAppFinder();

    private IPV6RangeBasedAppFinder() {
        super(IdentifierType.ipAddressRange, true, v -> v.contains(":"));
    }

    public static IPV6RangeBasedAppFinder getInstance() {
        return INSTANCE;
    }
}
