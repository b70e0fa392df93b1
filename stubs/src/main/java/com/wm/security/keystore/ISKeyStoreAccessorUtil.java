// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.security.keystore;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import com.wm.util.ServerException;

/** Reads keys and certificates of the host's keystore and truststore aliases. */
public final class ISKeyStoreAccessorUtil {

    private ISKeyStoreAccessorUtil() {
    }

    public static KeyStore.PrivateKeyEntry getPrivateKeyEntry(String keyStoreAlias, String keyAlias) throws ServerException {
        return ISKeyStoreManager.getInstance().getPrivateKeyEntry(keyStoreAlias, keyAlias);
    }

    /** The password of the key (the keystore's password when the key has none of its own). */
    public static char[] getAliasPassword(String keyStoreAlias, String keyAlias) throws ServerException {
        char[] password = ISKeyStoreManager.getInstance().keyPassword(keyStoreAlias, keyAlias);
        if (password == null) {
            throw new ServerException("Unknown keystore alias: " + keyStoreAlias);
        }
        return password;
    }

    public static X509Certificate[] getTrustedCertificates(String trustStoreAlias) throws ServerException {
        return ISKeyStoreManager.getInstance().getTrustedCertifcates(trustStoreAlias);
    }

    /** The X.509 certificates of the chain, in order. */
    public static X509Certificate[] getIaikCertificates(Certificate[] chain) {
        List<X509Certificate> certificates = new ArrayList<>();
        if (chain != null) {
            for (Certificate certificate : chain) {
                if (certificate instanceof X509Certificate) {
                    certificates.add((X509Certificate) certificate);
                }
            }
        }
        return certificates.toArray(new X509Certificate[0]);
    }
}
