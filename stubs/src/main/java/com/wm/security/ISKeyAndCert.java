// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** A private key with its certificate chain, as the host hands to outbound TLS. */
public class ISKeyAndCert {

    private final X509Certificate[] certificates;
    private final PrivateKey privateKey;

    public ISKeyAndCert(X509Certificate[] certificates, PrivateKey privateKey) {
        this.certificates = certificates == null ? new X509Certificate[0] : certificates.clone();
        this.privateKey = privateKey;
    }
}
