package com.zallador.pg.config.endpoints.address;

/**
 * The SSL settings of a target endpoint: the keystore and key used for client authentication and
 * the truststore that verifies the server. Any alias may be null (not set).
 */
public class SSLConfig {

    private final String keyStoreAlias;

    private final String keyAlias;

    private final String truststoreAlias;

    public SSLConfig(String keyStoreAlias, String keyAlias) {
        this(keyStoreAlias, keyAlias, null);
    }

    public SSLConfig(String keyStoreAlias, String keyAlias, String truststoreAlias) {
        this.keyStoreAlias = keyStoreAlias;
        this.keyAlias = keyAlias;
        this.truststoreAlias = truststoreAlias;
    }

    public String getKeyStoreAlias() {
        return keyStoreAlias;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public String getTruststoreAlias() {
        return truststoreAlias;
    }

    @Override
    public String toString() {
        return "SSLConfig[keyStoreAlias=" + keyStoreAlias + ", keyAlias=" + keyAlias + ", truststoreAlias="
                + truststoreAlias + "]";
    }
}
