package com.zallador.apigateway.is.rest.resource.handler.login;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.KeyStoreException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS settings of the login call: the JVM's default trust managers (its cacerts, or the truststore
 * named by javax.net.ssl.trustStore) and its default host name check.
 */
final class SSLContextUtil {

    private SSLContextUtil() {
    }

    static TrustManager[] getTrustManager() throws NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            factory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
        return factory.getTrustManagers();
    }

    static HostnameVerifier getHostNameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
