package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.jwt.CertificateMapping;
import com.zallador.apigateway.api.model.jwt.ThirdPartyJWTConfiguration;
import com.zallador.apigateway.core.administration.ISJWTManager;
import com.zallador.apigateway.core.security.JWKSPublicKeyMap;
import com.zallador.apigateway.is.jwt.JsonWebTokenHelper;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import org.apache.commons.lang.StringUtils;

/**
 * Delegates to JsonWebTokenHelper to drop or reload the public keys held for an issuer.
 */
public class ISJWTManagerImpl implements ISJWTManager {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISJWTManagerImpl.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

    public void removeCertificates(String issuer) {
        JsonWebTokenHelper.removePublicKeys(issuer);
    }

    /**
     * Reloads the keys of each mapped issuer: its cached keys are dropped, then fetched again from
     * its JWKS URI, then its truststore certificate is added. A failed fetch is only logged, as on a
     * lookup miss, so the truststore key and the other issuers are still loaded.
     */
    public void updateJWKSCertificates(ThirdPartyJWTConfiguration thirdPartyJWTConfiguration) {
        if (thirdPartyJWTConfiguration == null || thirdPartyJWTConfiguration.getCertificateMappings() == null) {
            return;
        }
        JWKSPublicKeyMap publicKeyMap = JsonWebTokenHelper.getPublicKeyMap();
        for (CertificateMapping mapping : thirdPartyJWTConfiguration.getCertificateMappings()) {
            String issuer = mapping.getIssuer();
            publicKeyMap.removePublicKeys(issuer);
            try {
                publicKeyMap.loadPublicKeys(mapping.getJwksuri(), issuer);
            } catch (Exception e) {
                LOG_RES.logger().debugString(() -> "Exception occurred while loading certificates from jwksuri: "
                        + mapping.getJwksuri() + " issuer: " + issuer + " " + e.getMessage());
            }
            if (StringUtils.isNotBlank(mapping.getTrustStoreAlias()) && StringUtils.isNotBlank(mapping.getCertificateAlias())) {
                publicKeyMap.addPublicKey(issuer, mapping.getTrustStoreAlias(), mapping.getCertificateAlias());
            }
        }
    }

}
