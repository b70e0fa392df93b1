/*
 * Merges the UI port settings from the gateway configuration into two connector property files on
 * disk, one for HTTP and one for HTTPS. update builds both file paths from the install directory
 * and instance name, then calls updateProperties once per file with a flag choosing which section
 * applies. updateProperties loads the whole file, overwrites only the keys whose new values are
 * non-null through setPropertyIfValueNotNull, and writes the file back.
 * updateBasicPortConfiguration supplies the keys shared by both protocols.
 */
package com.zallador.apigateway.config.updaters;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.models.UIPortConfiguration;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Updates UI Port properties.
 *
 * <p>Supports Http and Https at the same time
 */
public class UiPortConfigUpdater extends AbstractConfigurationUpdater {
	
	/**
	 * Property keys written into the connector files; values are set by exact key, so each name
	 * must match the key already used in those files.
	 */
	private static final String MAX_HTTP_HEADER_SIZE = "maxHttpHeaderSize";

	private static final String DESCRIPTION = "description";

	private static final String ENABLE_LOOKUPS = "enableLookups";

	private static final String MAX_THREADS = "maxThreads";

	private static final String ENABLED = "enabled";

	private static final String ALIAS = "alias";

	private static final String SERVER = "server";

	private static final String PORT = "port";

	private static final String MAX_SPARE_THREADS = "maxSpareThreads";

	private static final String MIN_SPARE_THREADS = "minSpareThreads";

	private static final String DISABLE_UPLOAD_TIMEOUT = "disableUploadTimeout";

	private static final String CONNECTION_TIMEOUT = "connectionTimeout";

	private static final String REDIRECT_PORT = "redirectPort";

	private static final String SECURE = "secure";

	private static final String SCHEME = "scheme";

	private static final String KEYSTORE_PASS = "keystorePass";

	private static final String KEYSTORE_TYPE = "keystoreType";

	private static final String KEYSTORE_FILE = "keystoreFile";

	private static final String SSL_ENABLED = "SSLEnabled";

	private static final String SSL_PROTOCOL = "sslProtocol";

	private static final String ACCEPT_COUNT = "acceptCount";

	private static final String CLIENT_AUTH = "clientAuth";

	private static final PGLoggingResources LOG_RES_LOCAL = new PGLoggingResources(UiPortConfigUpdater.class,
			ILoggerProvider.LoggingFacility.CONFIGURATION);

	/**
	 * Filled by String.format with the install directory first and the instance name second, so
	 * IS_%s becomes IS_ followed by the instance name.
	 */
	static final String UI_HTTP_PORT_CONFIG_PATH = "%s/profiles/IS_%s/configuration/com.zallador.platform.config.propsloader/com.zallador.catalina.connector.http.pid-apigateway.properties";

	static final String UI_HTTPS_PORT_CONFIG_PATH = "%s/profiles/IS_%s/configuration/com.zallador.platform.config.propsloader/com.zallador.catalina.connector.https.pid-apigateway.properties";



	@Override
	public void update(ConfigurationContext context) throws Exception {
		UIPortConfiguration uiPortConfiguration = context.getApiGatewayConfig().getUI();
		// With no UI section, neither file is read or rewritten.
		if ( uiPortConfiguration == null ){
			return;
		}
		LOG_RES_LOCAL.logger().debugString("Updating UI Port configuration: " + uiPortConfiguration);

		String uiPortConfigPathHttp = String.format(UI_HTTP_PORT_CONFIG_PATH, sagHome, instance);
		String uiPortConfigPathHttps = String.format(UI_HTTPS_PORT_CONFIG_PATH, sagHome, instance);


		// HTTP is written before HTTPS; if the first call throws, the HTTPS file is left
		// unchanged.
		updateProperties(uiPortConfiguration, uiPortConfigPathHttp, false);
		updateProperties(uiPortConfiguration, uiPortConfigPathHttps, true);

	}

	private void updateProperties(UIPortConfiguration uiPortConfiguration, String uiPortConfigPath, boolean isHttps) throws IOException {
		Properties uiProps = null;
		// A missing file makes FileInputStream throw FileNotFoundException, which ends this call
		// before anything is written.
		try (FileInputStream in = new FileInputStream(uiPortConfigPath)) {
			uiProps = new Properties();
			uiProps.load(in);
		}

		UIPortConfiguration.Http httpProps = uiPortConfiguration.getHttp();
		// Each file takes only its own section: the http section is ignored when the HTTPS file is
		// processed, and the https section is ignored for the HTTP file.
		if ( !isHttps && httpProps != null ) {
			updateBasicPortConfiguration(uiProps, httpProps);

			setPropertyIfValueNotNull(uiProps, REDIRECT_PORT, httpProps.getRedirectPort());
			setPropertyIfValueNotNull(uiProps, CONNECTION_TIMEOUT, httpProps.getConnectionTimeout());
		}

		UIPortConfiguration.Https httpsProps = uiPortConfiguration.getHttps();
		if ( isHttps && httpsProps != null ) {
			updateBasicPortConfiguration(uiProps, httpsProps);
			setPropertyIfValueNotNull(uiProps, SSL_PROTOCOL, httpsProps.getSslProtocol());
			setPropertyIfValueNotNull(uiProps, SSL_ENABLED, httpsProps.getSslEnabled());
			setPropertyIfValueNotNull(uiProps, KEYSTORE_FILE, httpsProps.getKeystoreFile());
			setPropertyIfValueNotNull(uiProps, KEYSTORE_TYPE, httpsProps.getKeystoreType());
			setPropertyIfValueNotNull(uiProps, KEYSTORE_PASS, httpsProps.getKeystorePass());
			setPropertyIfValueNotNull(uiProps, SCHEME, httpsProps.getScheme());
			setPropertyIfValueNotNull(uiProps, SECURE, httpsProps.getSecure());
			setPropertyIfValueNotNull(uiProps, CLIENT_AUTH, httpsProps.getClientAuth());
		}

		// The file is rewritten even when the matching section is null; Properties.store drops any
		// comments from the original file, adds a timestamp comment line, and may change the key
		// order.
		try (FileOutputStream out = new FileOutputStream(uiPortConfigPath)) {
			uiProps.store(out, null);
		}
	}

	@Override
	public boolean isRunningServerRequired() {
		// False because this update only edits files on disk and calls no server service.
		return false;
	}

	/**
	 * Sets new value of the property with given key if value is not null.
	 * Otherwise does nothing.
	 */
	private static void setPropertyIfValueNotNull(Properties props, String key, String value) {
		// A null value leaves the existing entry as it is, so the configuration can change keys
		// but never remove them; an empty string is still written.
		if ( value != null) {
			props.setProperty(key, value);
		}
	}

	/**
	 * Called between loading and storing the file, so these shared keys land in the same write as
	 * the protocol-specific ones.
	 */
	private void updateBasicPortConfiguration(Properties uiProps, UIPortConfiguration.BasicPort portProps) {

		if ( portProps == null ){
			return;
		}

		setPropertyIfValueNotNull(uiProps, ACCEPT_COUNT, portProps.getAcceptCount());
		setPropertyIfValueNotNull(uiProps, DISABLE_UPLOAD_TIMEOUT, portProps.getDisableUploadTimeout());
		setPropertyIfValueNotNull(uiProps, MIN_SPARE_THREADS, portProps.getMinSpareThreads());
		setPropertyIfValueNotNull(uiProps, MAX_SPARE_THREADS, portProps.getMaxSpareThreads());
		setPropertyIfValueNotNull(uiProps, PORT, portProps.getPort());
		setPropertyIfValueNotNull(uiProps, SERVER, portProps.getServer());
		setPropertyIfValueNotNull(uiProps, ALIAS, portProps.getAlias());
		setPropertyIfValueNotNull(uiProps, ENABLED, portProps.getEnabled());
		setPropertyIfValueNotNull(uiProps, MAX_SPARE_THREADS, portProps.getMaxSpareThreads());
		setPropertyIfValueNotNull(uiProps, MAX_THREADS, portProps.getMaxThreads());
		setPropertyIfValueNotNull(uiProps, ENABLE_LOOKUPS, portProps.getEnableLookups());
		setPropertyIfValueNotNull(uiProps, DESCRIPTION, portProps.getDescription());
		setPropertyIfValueNotNull(uiProps, MAX_HTTP_HEADER_SIZE, portProps.getMaxHttpHeaderSize());
	}

}
