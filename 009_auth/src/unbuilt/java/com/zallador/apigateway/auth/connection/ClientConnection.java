/*
 * Builds one shared JAX-RS client and hands it out on every call. The client uses a pooled Apache
 * HTTP connection manager and a TLSv1.2 SSL context. The nested holder class creates the client
 * only when it is first referenced. So the first getClient call triggers construction, and every
 * later call returns that same instance. If the SSL context cannot be set up, the error is logged
 * and getSSLContext gives the builder null.
 */
package com.zallador.apigateway.auth.connection;

import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;

public class ClientConnection {

	/**
	 * Holder class: CLIENT is built during this class's initialization, which the JVM runs once,
	 * on the first access from getClient.
	 */
	private static class ConnectionManager {

		private static final Client CLIENT = createClient();

		private static Client createClient() {
			ClientConfig clientConfig = new ClientConfig();
			final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
			// Pool caps: 500 connections in total and 250 per route, so at most two routes can
			// reach their per-route limit at the same time (500 / 250 = 2).
			connectionManager.setMaxTotal(500);
			connectionManager.setDefaultMaxPerRoute(250);

			clientConfig.property("jersey.config.apache.client.connectionManager", connectionManager);
			// Marks the manager as shared, so Jersey does not close it when the client is closed.
			clientConfig.property("jersey.config.apache.client.connectionManagerShared", true);

			clientConfig.connectorProvider(new ApacheConnectorProvider());
			return ClientBuilder.newBuilder().withConfig(clientConfig).sslContext(getSSLContext()).build();
		}

		private static SSLContext getSSLContext() {
			SSLContext sslContext = null;
			try {
				// Requests TLSv1.2 specifically rather than the JVM's default protocol.
				sslContext = SSLContext.getInstance("TLSv1.2");
				// Default trust managers validate the server certificate chain
				sslContext.init(null, null, new SecureRandom());
			} catch (NoSuchAlgorithmException e) {
				JournalLogger.logError(9999, 12, new String[] {
						"ic communication - SSL context intialization failed:  " + Server.getErrorText(e) });
			} catch (KeyManagementException e) {
				JournalLogger.logError(9999, 12, new String[] {
						"ic communication - SSL context intialization failed:  " + Server.getErrorText(e) });
			}
			// Null whenever either exception was caught.
			return sslContext;
		}
	}

	/**
	 * Returns the single lazily built client; there is no method here to close or replace it.
	 */
	public static Client getClient() {
		return ConnectionManager.CLIENT;
	}

}
