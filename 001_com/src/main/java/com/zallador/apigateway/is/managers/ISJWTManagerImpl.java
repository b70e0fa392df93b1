package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.core.administration.ISJWTManager;
import com.zallador.apigateway.is.jwt.JsonWebTokenHelper;

/**
 * Delegates to JsonWebTokenHelper to drop the public keys held for an issuer.
 */
public class ISJWTManagerImpl implements ISJWTManager {

    public void removeCertificates(String issuer) {
        JsonWebTokenHelper.removePublicKeys(issuer);
    }

}
