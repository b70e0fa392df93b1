/*
 * Fetches a SAML assertion for a user from the integration cloud. It sends the user's cached SAML
 * token as basic authentication and reads the assertion from the JSON reply. The single instance
 * is built when the class loads, and its endpoint is fixed then: the scheme and host of the
 * cloud_assertion_endpoint property, plus a fixed issue-assertion path. getSAMLAssertion reads the
 * token from the SAML cache held by ISICManager, so a token must be stored there first. It then
 * picks a plain or TLS 1.2 client by the endpoint's scheme and turns every failure into a null
 * result with a log entry.
 */
package com.zallador.apigateway.is.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.cloud.ICAssertion;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

public final class ISICAssertionManager {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISICAssertionManager.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

	private static final String PROTOCOL_SUFFIX = "://";
	private String icURL = null;
	private static final String ICinstance = "watt.cloudthirdpartylogin.url";
	private static final String CLOUD_CONF = "cloudConfig";
	private static final String ASSER_URL = "cloud_assertion_endpoint";
	/**
	 * Created eagerly at class load, so the configManager bean and its cloudConfig configuration
	 * must exist before this class is first used; the endpoint is not read again afterwards.
	 */
	private static ISICAssertionManager instance = new ISICAssertionManager(
			System.getProperty("watt.cloudthirdpartylogin.url"));

	public static ISICAssertionManager getInstance() {
		return instance;
	}

	private ISICAssertionManager(String url) {
		// When getICURL returns an empty string, icURL starts with the path alone, which matches
		// neither http: nor https: in getSAMLAssertion, so no request is sent.
		this.icURL = getICURL() + "/integration/rest/internal/saml/issueAssertion";
	}

	private String getICURL() {

		String URL = "";

		ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		Configuration config = configMgr.getConfiguration(CLOUD_CONF);

		Map prop = config.getProperties();
		if (prop.containsKey(ASSER_URL) && prop.get(ASSER_URL) instanceof String) {

			String tmpURL = (String) prop.get(ASSER_URL);

			String[] urlParts = tmpURL.split(PROTOCOL_SUFFIX);
			if (urlParts.length > 1) {
				// keep only scheme and host
				String[] paths = urlParts[1].split("/");
				URL = urlParts[0] + PROTOCOL_SUFFIX + paths[0];
			}
		}
		return URL;
	}

	/**
	 * Uses the JVM's default key and trust material; if TLSv1.2 is not available the exception is
	 * printed and null is returned.
	 */
	private SSLContext getSSLContext() {
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLSv1.2");
			// default key and trust managers of the JVM
			sslContext.init(null, null, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		return sslContext;
	}

	private String getSAMLToken(String user) {

		GatewayCache<String, String> cache = ISICManager.getInstance().getSamlCache();
		return cache.read(user);
	}

	/**
	 * Returns the assertion text, or null when no token is cached for the user, the endpoint
	 * scheme is neither http nor https, the status is not 200, or any exception occurs; exceptions
	 * are logged only at trace level.
	 */
	public String getSAMLAssertion(String user)
	{

		String assertion = null;
		try {

			ClientConfig clientConfig = new ClientConfig();
			String samlToken = getSAMLToken(user);
			if (samlToken == null) {
				LOG_RES.logger().traceString("Info required to contact IC is missing: SAML Token");
				return null;
			}

			// The token is Base64 encoded and sent as the basic-auth password after the
			// "SAMLAssertion=" prefix, under a fixed user name.
			byte[] encodedSAML = Base64.getEncoder().encode(samlToken.getBytes("UTF-8"));
			HttpAuthenticationFeature feature = HttpAuthenticationFeature.basic("[APICLOUD]$[APIGATEWAY]",
					"SAMLAssertion=" + new String(encodedSAML, "UTF-8"));
			Client client = null;

			if (icURL != null) {
				if (icURL.trim().startsWith("http:")) {
					client = ClientBuilder.newClient(clientConfig).register(feature);
				} else if (icURL.trim().startsWith("https:")) {
					client = ClientBuilder.newBuilder().withConfig(clientConfig).register(feature)
							.hostnameVerifier(getHostNameVerifier()).sslContext(getSSLContext()).build();
				}
			}
			if (client != null) {
				try {
					WebTarget webTarget = client.target(icURL);
					Invocation.Builder invocationBuilder = webTarget.request();
					Response response = invocationBuilder.get();
					// The nested finally blocks close the response before the client, even when
					// parsing the body throws.
					try {
						if (response.getStatus() == 200) {

							Gson gson = new GsonBuilder().create();
							ICAssertion template = gson.fromJson(response.readEntity(String.class), ICAssertion.class);

							assertion = template.getAssertion();
						} else {
							LOG_RES.logger().errorString((ILogger.LazyDebugString) () ->
									"Exception occurred while IC communication:  " + response.getStatus());
						}
					} finally {
						response.close();
					}
				} finally {
					client.close();
				}
			} else {
				LOG_RES.logger().traceString("Exception occurred while IC communication:  icURL is NULL");
			}
		} catch (Exception exe) {
			LOG_RES.logger().traceString("Processing Exception while IC communication:" + exe.getMessage());
		}
		return assertion;

	}

	private HostnameVerifier getHostNameVerifier() {

		return HttpsURLConnection.getDefaultHostnameVerifier();
	}

}
