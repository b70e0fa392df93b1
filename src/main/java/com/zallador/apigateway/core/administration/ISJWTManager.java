package com.zallador.apigateway.core.administration;

import com.zallador.apigateway.api.model.jwt.ThirdPartyJWTConfiguration;

public interface ISJWTManager {
    String BEAN_NAME = "jwtManager";

    /**
     * Removes the certificates stored under the given alias.
     */
    void removeCertificates(String alias);

    /**
     * Reloads the certificates of every issuer that the third-party JWT configuration maps, from
     * its JWKS URI and its truststore certificate.
     */
    void updateJWKSCertificates(ThirdPartyJWTConfiguration thirdPartyJWTConfiguration);
}
