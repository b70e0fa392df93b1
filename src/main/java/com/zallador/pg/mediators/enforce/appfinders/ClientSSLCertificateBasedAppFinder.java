package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;

/**
 * Finds applications by the client certificate of the request: indexes the certificate identifiers.
 */
public final class ClientSSLCertificateBasedAppFinder extends IdentifierValuesMapper {

    private static final ClientSSLCertificateBasedAppFinder INSTANCE = new ClientSSLCertificateBasedAppFinder();

    private ClientSSLCertificateBasedAppFinder() {
        super(IdentifierType.httpsCertificate, false, null);
    }

    public static ClientSSLCertificateBasedAppFinder getInstance() {
        return INSTANCE;
    }
}
