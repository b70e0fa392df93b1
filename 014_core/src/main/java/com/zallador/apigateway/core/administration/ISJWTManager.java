package com.zallador.apigateway.core.administration;

public interface ISJWTManager {
    String BEAN_NAME = "jwtManager";

    /**
     * Removes the certificates stored under the given alias.
     */
    void removeCertificates(String alias);
}
