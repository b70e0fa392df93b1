package com.zallador.pg.security;

import com.zallador.pg.config.endpoints.address.SSLConfig;

import java.io.File;

import org.apache.axis2.context.MessageContext;

/**
 * The gateway's default keystore and truststore, and the client credentials of outbound SSL.
 */
public interface IKeystoreManager {

    File getKeyStoreFile();

    String getKeyStoreType();

    String getKeyStorePwd();

    File getTrustStoreFile();

    String getTrustStoreType();

    String getTrustStorePwd();

    String getTrustStoreHandle();

    /**
     * @return the password of the private key alias in the keystore, or null.
     */
    String getAliasPassword(String keyStoreName, String pkAlias);

    /**
     * Puts the client security credentials of the SSL configuration into the message context.
     */
    void setClientSecurityCredentials(SSLConfig cfg, MessageContext axis2Ctx);

    void updateDefaultKeystore(String keystoreAlias) throws Exception;

    void updateDefaultTruststore(String truststoreAlias) throws Exception;
}
