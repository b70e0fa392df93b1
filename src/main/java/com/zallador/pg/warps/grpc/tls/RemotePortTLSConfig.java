/*
 * Builds a new SSLContext on each createSSLContext call from the fields set at construction. The
 * key and chain go into a fresh in-memory key store behind a key manager. The trust managers come
 * from one of three places: the listed certificates, the JVM's default trust store, or the manager
 * chosen by the flag. The getters return the fields as they were stored.
 */
package com.zallador.pg.warps.grpc.tls;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS settings of the data warp connections between data centers: the key and certificate chain
 * this node presents, the certificates it trusts (the JVM's when none are given), and whether any
 * certificate is accepted.
 */
public class RemotePortTLSConfig {

    private final PrivateKey privateKey;

    private final Certificate[] certificateChain;

    private final X509Certificate[] trustedCertificates;

    private final boolean insecureTrustManager;

    public RemotePortTLSConfig(PrivateKey privateKey, Certificate[] certificateChain,
            X509Certificate[] trustedCertificates, boolean insecureTrustManager) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
        this.trustedCertificates = trustedCertificates;
        this.insecureTrustManager = insecureTrustManager;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public X509Certificate[] getTrustedCertificates() {
        return trustedCertificates;
    }

    public boolean isInsecureTrustManager() {
        return insecureTrustManager;
    }

    /**
     * @return the SSL context of both ends of a connection
     */
    public SSLContext createSSLContext() throws Exception {
        // The same array protects the key entry and unlocks it in kmf.init; if the two differed,
        // the key manager could not recover the key.
        char[] password = new char[0];
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream initialises an empty key store; without this step setKeyEntry
        // throws KeyStoreException.
        keyStore.load(null, null);
        // For a private key, setKeyEntry needs the certificate chain of its public key; this
        // single entry is the only identity the context can present.
        keyStore.setKeyEntry("dataspace", privateKey, password, certificateChain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);

        TrustManager[] trustManagers;
        if (insecureTrustManager) {
            trustManagers = new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } };
        } else {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null or empty array counts as no list: the else branch passes null to tmf.init,
            // which makes the factory use the JVM's default trust store.
            if (trustedCertificates != null && trustedCertificates.length > 0) {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                for (int i = 0; i < trustedCertificates.length; i++) {
                    // Aliases trusted-0, trusted-1 and so on differ by index, so no certificate
                    // replaces another in the store, even when two are equal.
                    trustStore.setCertificateEntry("trusted-" + i, trustedCertificates[i]);
                }
                tmf.init(trustStore);
            } else {
                tmf.init((KeyStore) null);
            }
            trustManagers = tmf.getTrustManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider pick its default source of randomness.
        context.init(kmf.getKeyManagers(), trustManagers, null);
        return context;
    }
}
