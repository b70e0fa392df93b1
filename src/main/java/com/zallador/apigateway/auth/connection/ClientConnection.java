/*
 * Builds one Jersey HTTP client, backed by a pooled Apache connector and a TLSv1.2 context, and
 * hands the same instance to every caller. The nested holder class is initialised only on the
 * first getClient call, which the JVM's class-initialisation rules make happen once even under
 * concurrent first calls.
 */
package com.zallador.apigateway.auth.connection;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.wm.app.b2b.server.Server;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.glassfish.jersey.apache.connector.ApacheClientProperties;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;

/**
 * 
 * Gets the Jersey http client connection
 *
 */
public class ClientConnection {
    
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ClientConnection .class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = LOG_RES.logger();

    private static class ConnectionManager {
        
        /**
         * Created during holder class initialisation; an exception thrown here would fail that
         * initialisation, and later accesses would fail too.
         */
        private static final Client CLIENT = createClient();
        
        private static Client createClient() {
               final ClientConfig clientConfig = new ClientConfig();
               
               final PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
               // At most 500 pooled connections overall and 250 to any single host route, so two
               // busy routes can consume the whole pool.
               connManager.setMaxTotal(500);
               connManager.setDefaultMaxPerRoute(250);
               clientConfig.property(ApacheClientProperties.CONNECTION_MANAGER, connManager);
               // Marking the manager shared means the connector does not shut the pool down when a
               // client is closed.
               clientConfig.property(ApacheClientProperties.CONNECTION_MANAGER_SHARED, true);
               
               clientConfig.connectorProvider(new ApacheConnectorProvider());
               
               return ClientBuilder.newBuilder()
                   .withConfig(clientConfig)
                   .hostnameVerifier(getHostNameVerifier())
                   .sslContext(getSSLContext())
                   .build();
        }
            
        private static SSLContext getSSLContext() {
            SSLContext sslContext = null;
            try {
                // Passing null key managers uses the provider's default key managers. On failure
                // the error is logged and null is returned, so the builder receives a null
                // context.
                sslContext = SSLContext.getInstance("TLSv1.2");
                // Default trust managers validate the server certificate chain
                sslContext.init(null, null, new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                logger.error("0004.8889", new String[]{"ic communication - SSL context intialization failed:  " + Server.getErrorText(e)});
            } catch (KeyManagementException e) {
                logger.error("0004.8889",new String[]{"ic communication - SSL context intialization failed:  " + Server.getErrorText(e)});
            }
            return sslContext;
        }

        private static HostnameVerifier getHostNameVerifier() {
            // Checks the names in the server certificate against the requested host.
            return new DefaultHostnameVerifier();
        }
        
    }
    
    public static Client getClient() {
        return ConnectionManager.CLIENT;
    }
    
}
