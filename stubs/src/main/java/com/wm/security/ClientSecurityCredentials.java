// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.security;

/** Which keystore key and which truststore an outbound TLS call of the host uses. */
public class ClientSecurityCredentials {

    private String keyStoreAlias;
    private String keyAlias;
    private String trustStoreAlias;

    public ClientSecurityCredentials() {
    }

    public ClientSecurityCredentials(String keyStoreAlias, String keyAlias) {
        this.keyStoreAlias = keyStoreAlias;
        this.keyAlias = keyAlias;
    }

    public void setTrustStoreAlias(String trustStoreAlias) {
        this.trustStoreAlias = trustStoreAlias;
    }
}
