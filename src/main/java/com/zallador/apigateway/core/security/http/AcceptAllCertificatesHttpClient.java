package com.zallador.apigateway.core.security.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An HTTP client that accepts any server certificate and host name. Only for reachability checks of
 * the gateway's own endpoints (e.g. the UI on localhost), where no data is exchanged.
 */
public class AcceptAllCertificatesHttpClient extends AbstractHttpClient {

    private static final TrustManager[] TRUST_ALL = { new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            // every client is accepted
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            // every server is accepted
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    } };

    @Override
    protected HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, TRUST_ALL, new SecureRandom());
                HttpsURLConnection https = (HttpsURLConnection) connection;
                https.setSSLSocketFactory(context.getSocketFactory());
                https.setHostnameVerifier((hostName, session) -> true);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return connection;
    }
}
