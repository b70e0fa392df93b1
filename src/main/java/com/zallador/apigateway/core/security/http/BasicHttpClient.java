package com.zallador.apigateway.core.security.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP client that uses the JVM's default TLS settings (trusted certificates and host name
 * verification).
 */
public class BasicHttpClient extends AbstractHttpClient {

    @Override
    protected HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
