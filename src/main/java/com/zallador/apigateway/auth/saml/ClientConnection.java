/*
 * Builds a single Jersey client once, on the first call to getClient, and shares it among all
 * callers. The client sends requests through a pooled Apache HTTP connection manager and a TLSv1.2
 * SSL context that uses the default key and trust managers.
 */
package com.zallador.apigateway.auth.saml;

import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.glassfish.jersey.apache.connector.ApacheClientProperties;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;

/**
 * This class is responsible for creating Client using jersey.
 *
 */

public class ClientConnection {


    private static class ConnectionManager {
        /**
         * Holder-class idiom: the JVM's class initialization runs createClient exactly once, on
         * the first getClient call, and makes every thread see the same instance.
         */
        private static final Client CLIENT = createClient();

        /**
         * To create Client using Apache HTTPClient.
         */
        private static Client createClient() {
            ClientConfig clientConfig = new ClientConfig();
            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
            // The pool allows at most 500 open connections in total and 250 to any single route.
            connectionManager.setMaxTotal(500);
            connectionManager.setDefaultMaxPerRoute(250);
            clientConfig.property(ApacheClientProperties.CONNECTION_MANAGER, connectionManager);
            // Marks the pool as shared, so closing the Jersey client does not shut down the
            // connection manager.
            clientConfig.property(ApacheClientProperties.CONNECTION_MANAGER_SHARED, true);
            clientConfig.connectorProvider(new ApacheConnectorProvider());
            return ClientBuilder.newBuilder().withConfig(clientConfig).sslContext(getSSLContext()).build();
        }


        /**
         * Create SSLContext
         */
        private static SSLContext getSSLContext() {

            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("TLSv1.2");
                // Null key and trust managers make JSSE use its default key material and default
                // trust store.
                sslContext.init(null, null, new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                JournalLogger.logError(9999, 12, new String[]{"IC communication - SSL context intialization failed:  " + Server.getErrorText(e)});
            } catch (KeyManagementException e) {
                JournalLogger.logError(9999, 12, new String[]{"IC communication - SSL context intialization failed:  " + Server.getErrorText(e)});
            }

            // Returns null after logging if the protocol is unavailable or initialization fails.
            return sslContext;
        }
    }

    /**
     * To get Client Object.
     */

    public static Client getClient() {
        return ConnectionManager.CLIENT;
    }

}
