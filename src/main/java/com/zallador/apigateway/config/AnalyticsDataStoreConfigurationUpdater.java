/*
 * At startup, reads the analytics data store settings from a properties file under the gateway
 * home, checks whether the first configured host accepts a TCP connection, and copies the settings
 * into the analyticsDataStoreDestinationConfig map of the gateway core beans XML. The flow is
 * getConfiguration, then isHostAccessable, then readFromProperties filling an
 * AnalyticsDataStoreDestination, then updateFile replacing the map entry with freshly formatted
 * XML. When the host answers, host, port and protocol come from the properties and the UI
 * configuration file also gets apigw.kibana.autostart=false; otherwise those three are blanked
 * where their keys exist. The singleton keeps no state between calls, and configuration, URI and
 * I/O exceptions are logged at debug level and stop the run without being rethrown.
 */
package com.zallador.apigateway.config;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.BaseUtils;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.apache.commons.lang.StringEscapeUtils;

public class AnalyticsDataStoreConfigurationUpdater {
	/**
	 * The three catch blocks in this class log through this logger at debug level only, and none
	 * of their messages includes the exception itself.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(AnalyticsDataStoreConfigurationUpdater.class, ILoggerProvider.LoggingFacility.CONFIGURATION);
	/**
	 * Used to read and write both gateway-core.xml and the UI configuration file; the properties
	 * file is instead decoded with BaseUtils.getAPIGatewayCharsetEncoding().
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");
		
	/**
	 * Both paths are relative to <home>/config, where home is the path part of the
	 * apigateway.home.uri system property; see getAnalyticsDataStoreConfigPathname and
	 * getGatewayCoreBeansPath.
	 */
	private static final String STARTUP_CONFIG_ANALYTICS_DS = "resources/elasticsearch/analyticsds.properties";
	private static final String GATEWAY_CORE_BEANS_PATH = "resources/beans/gateway-core.xml";
	
	/**
	 * Keys read from analyticsds.properties. readFromProperties copies each one only when the key
	 * is present and otherwise leaves the destination's initial value; the hosts and https-enabled
	 * keys also decide protocol, host and port.
	 */
	public static final String ANALYTICS_DS_BASIC_AUTH_PASSWORD_PROP_NAME = "apigw.analytics.ds.http.password";
	public static final String ANALYTICS_DS_BASIC_AUTH_USER_NAME_PROP_NAME = "apigw.analytics.ds.http.username";
	public static final String ANALYTICS_DS_HOSTS_PROP_NAME = "apigw.analytics.ds.hosts";
	public static final String ANALYTICS_DS_HTTPS_ENABLED_PROP_NAME = "apigw.analytics.ds.https.enabled";
	public static final String ANALYTICS_DS_HTTPS_KEYSTORE_ALIAS_PROP_NAME = "apigw.analytics.ds.https.keystore.alias";
	public static final String ANALYTICS_DS_HTTPS_KEYSTORE_PASSWORD_PROP_NAME = "apigw.analytics.ds.https.keystore.password";
	public static final String ANALYTICS_DS_HTTPS_KEYSTORE_PATH_PROP_NAME = "apigw.analytics.ds.https.keystore.filepath";
	public static final String ANALYTICS_DS_HTTPS_TRUSTSTORE_PATH_PROP_NAME = "apigw.analytics.ds.https.truststore.filepath";
	public static final String ANALYTICS_DS_HTTPS_TRUSTSTORE_PASSWORD_PROP_NAME = "apigw.analytics.ds.https.truststore.password";
	public static final String ANALYTICS_DS_CONN_KEEP_ALIVE_PROP_NAME = "apigw.analytics.ds.http.keepAlive";
	public static final String ANALYTICS_DS_CONN_TIME_OUT_IN_MILLIS_PROP_NAME = "apigw.analytics.ds.http.connectionTimeout";
	public static final String ANALYTICS_DS_ENABLE_HOST_NAME_VERIFICATION_PROP_NAME = "apigw.analytics.ds.https.enforce.hostname.verification";
	public static final String ANALYTICS_DS_MAX_PERSISTENT_CONN_PER_ROUTE_PROP_NAME = "apigw.analytics.ds.http.keepAlive.maxConnectionsPerRoute";
	public static final String ANALYTICS_DS_MAX_PERSISTENT_CONN_PROP_NAME = "apigw.analytics.ds.http.keepAlive.maxConnections";
	public static final String ANALYTICS_DS_MAX_RETRY_TIME_OUT_PROP_NAME = "apigw.analytics.ds.http.maxRetryTimeout";
	public static final String ANALYTICS_DS_OUTBOUND_PROXY_ALIAS_NAME_PROP_NAME = "apigw.analytics.ds.outbound.proxy.alias";
	public static final String ANALYTICS_DS_OUTBOUND_PROXY_ENABLED_PROP_NAME = "apigw.analytics.ds.outbound.proxy.enabled";
	public static final String ANALYTICS_DS_READ_TIME_OUT_IN_MILLIS_PROP_NAME = "apigw.analytics.ds.http.socketTimeout";
	public static final String ANALYTICS_DS_SNIFF_ENABLED_PROP_NAME = "apigw.analytics.ds.sniff.enable";
	public static final String ANALYTICS_DS_SNIFF_TIME_INTERVAL_IN_MILLIS_PROP_NAME = "apigw.analytics.ds.sniff.timeInterval";
	/**
	 * Copied into clientHttpResponseSize, the second-to-last placeholder of the destination
	 * format.
	 */
	public static final String ANALYTICS_DS_STARTUP_CLIENT_HEAP_SIZE = "apigw.analytics.ds.client.http.response.size";
	public static final String TENANT_NAME = "apigw.analytics.ds.tenantId";
	/**
	 * Start value of every destination field but protocol, and the value used to blank protocol,
	 * host and port when the host is unreachable.
	 */
	private static final String ANALYTICS_DS_DEFAULT_VALUE = "";

	/**
	 * Matches the whole existing analyticsDataStoreDestinationConfig entry with its 24 inner
	 * entries in exactly this key order, allowing any whitespace, line breaks included, between
	 * tags. Each value is matched lazily up to its closing quote and cannot span a line, since dot
	 * excludes line terminators. If the file's entry differs in order, key set or attribute
	 * layout, nothing matches and updateFile leaves the file as it is.
	 */
	private static final String ANALYTICS_DS_DESTINATION_CONFIG_REGEX = "<entry key=\"analyticsDataStoreDestinationConfig\">\\s*<map key-type=\"java.lang.String\">\\s*<entry key=\"protocol\" value=\".*?\"/>\\s*<entry key=\"hostName\" value=\".*?\"/>\\s*<entry key=\"port\" value=\".*?\"/>\\s*<entry key=\"userName\" value=\".*?\"/>\\s*<entry key=\"password\" value=\".*?\"/>\\s*<entry key=\"keystoreName\" value=\".*?\"/>\\s*<entry key=\"keystorePassword\" value=\".*?\"/>\\s*<entry key=\"keystoreAlias\" value=\".*?\"/>\\s*<entry key=\"truststoreName\" value=\".*?\"/>\\s*<entry key=\"truststorePassword\" value=\".*?\"/>\\s*<entry key=\"keepAlive\" value=\".*?\"/>\\s*<entry key=\"keepAliveMaxConnections\" value=\".*?\"/>\\s*<entry key=\"keepAliveMaxConnectionsPerRoute\" value=\".*?\"/>\\s*<entry key=\"connectionTimeout\" value=\".*?\"/>\\s*<entry key=\"socketTimeout\" value=\".*?\"/>\\s*<entry key=\"maxRetryTimeout\" value=\".*?\"/>\\s*<entry key=\"httpsEnabled\" value=\".*?\"/>\\s*<entry key=\"outboundProxyEnabled\" value=\".*?\"/>\\s*<entry key=\"outboundProxyAlias\" value=\".*?\"/>\\s*<entry key=\"httpsEnforceHostnameVerification\" value=\".*?\"/>\\s*<entry key=\"sniffEnabled\" value=\".*?\"/>\\s*<entry key=\"sniffTimeInterval\" value=\".*?\"/>\\s*<entry key=\"clientHttpResponseSize\" value=\".*?\"/>\\s*<entry key=\"tenantId\" value=\".*?\"/>\\s*</map>\\s*</entry>"; 
	/**
	 * One %s per inner entry, 24 in all, in the same key order as the regex; updateFile passes the
	 * destination getters in this order, so adding a key means changing the regex, this format and
	 * that argument list together. The output has no whitespace between tags, which the regex's
	 * \s* still matches on the next run.
	 */
	private static final String ANALYTICS_DS_DESTINATION_CONFIG_FORMAT = "<entry key=\"analyticsDataStoreDestinationConfig\"><map key-type=\"java.lang.String\">"
			+"<entry key=\"protocol\" value=\"%s\"/>"+"<entry key=\"hostName\" value=\"%s\"/>"
		    +"<entry key=\"port\" value=\"%s\"/>"+"<entry key=\"userName\" value=\"%s\"/>"
		    +"<entry key=\"password\" value=\"%s\"/>"+"<entry key=\"keystoreName\" value=\"%s\"/>"
		    +"<entry key=\"keystorePassword\" value=\"%s\"/>"+"<entry key=\"keystoreAlias\" value=\"%s\"/>"
		    +"<entry key=\"truststoreName\" value=\"%s\"/>"+ "<entry key=\"truststorePassword\" value=\"%s\"/>"
		    +"<entry key=\"keepAlive\" value=\"%s\"/>"+"<entry key=\"keepAliveMaxConnections\" value=\"%s\"/>"
		    +"<entry key=\"keepAliveMaxConnectionsPerRoute\" value=\"%s\"/>"+"<entry key=\"connectionTimeout\" value=\"%s\"/>"
		    +"<entry key=\"socketTimeout\" value=\"%s\"/>"+"<entry key=\"maxRetryTimeout\" value=\"%s\"/>"
		    +"<entry key=\"httpsEnabled\" value=\"%s\"/>"+"<entry key=\"outboundProxyEnabled\" value=\"%s\"/>"
		    +"<entry key=\"outboundProxyAlias\" value=\"%s\"/>"+"<entry key=\"httpsEnforceHostnameVerification\" value=\"%s\"/>"
		    +"<entry key=\"sniffEnabled\" value=\"%s\"/>"+"<entry key=\"sniffTimeInterval\" value=\"%s\"/>"
		    +"<entry key=\"clientHttpResponseSize\" value=\"%s\"/>"+"<entry key=\"tenantId\" value=\"%s\"/>"+ "</map></entry>";  
	          
	/**
	 * Filled by getUIConfigurationPath with the install root first and the server instance name
	 * second.
	 */
	private static final String UI_CONFIG_PATH = "%s/profiles/IS_%s/apigateway/config/uiconfiguration.properties";
	/**
	 * Key forced to false in the UI configuration file when the data store host answers.
	 */
	private static final String APIGW_KIBANA_AUTOSTART = "apigw.kibana.autostart";

	
	/**
	 * Created eagerly at class initialization; the class has no instance fields, so every call
	 * works only from its parameters, locals and constants.
	 */
	private static AnalyticsDataStoreConfigurationUpdater instance = new AnalyticsDataStoreConfigurationUpdater();

	public static AnalyticsDataStoreConfigurationUpdater getInstance() {
		return instance;
	}

	/**
	 * Order matters: the reachability probe runs before readFromProperties because its result
	 * decides whether host, port and protocol are taken from the properties or blanked, and the UI
	 * file is touched only after gateway-core.xml has been rewritten without error. A missing UI
	 * configuration file or unreadable beans file raises an IOException that ends the run in the
	 * catch below. Runtime exceptions from the steps are not caught by this method.
	 */
	public void importAnalyticsDataStoreConfigurationDuringStartup() {
		LOG_RES.logger().debugString(() -> "Loading Analytics Data Store configuration during startup");
		try {
			PropertiesConfiguration configuration = getConfiguration();
			AnalyticsDataStoreDestination destination = new AnalyticsDataStoreDestination();
			boolean isAnalyticsDataStoreAccessable = isHostAccessable(configuration);
			readFromProperties(configuration, destination, isAnalyticsDataStoreAccessable);
			updateFile(destination , getGatewayCoreBeansPath(),ANALYTICS_DS_DESTINATION_CONFIG_REGEX, ANALYTICS_DS_DESTINATION_CONFIG_FORMAT);
			if(isAnalyticsDataStoreAccessable){
				updateKibanaUIConfigurationFile();	
			}			
		} catch (ConfigurationException | URISyntaxException
				| IOException e) {
			LOG_RES.logger().debugString(() -> "Error while loading Analytics Data Store configuration during startup");
		}
	}

	/**
	 * Returns an empty configuration when the file does not exist; then no key is present, the
	 * probe returns false and the destination keeps its initial values. When it exists, the layout
	 * loads it into config, because the layout was constructed around config, and setLayout keeps
	 * that layout, which holds the file's comments and line order, attached to the returned
	 * object.
	 */
	private PropertiesConfiguration getConfiguration() throws FileNotFoundException, ConfigurationException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {
		File f = new File(getAnalyticsDataStoreConfigPathname());
	    PropertiesConfiguration config = new PropertiesConfiguration();
	    PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout(config);
	    if (f.exists()) {
	    	FileInputStream in = new FileInputStream(f);
	    	try {
	    		layout.load(new InputStreamReader(in, BaseUtils.getAPIGatewayCharsetEncoding()));
	    	} finally {
	    		// Closing in finally releases the handle even when load fails; a close failure is
	    		// only logged, so it cannot replace an exception thrown by load.
	    		try {
	    			in.close();
	    		} catch (IOException e) {
	    			LOG_RES.logger().debugString(() -> "Error while closing Analytics Data Store configuration");
	    		}
	    	}
	    }
	    config.setLayout(layout);
	    return config;
	}

	
	/**
	 * Resolves under the apigateway.home.uri system property. For example, "file:/opt/gw/" gives
	 * "/opt/gw/config/resources/elasticsearch/analyticsds.properties". The URI's decoded path is
	 * used.
	 */
	public String getAnalyticsDataStoreConfigPathname() throws URISyntaxException, MalformedURLException {
		// The default "." has the path ".", which getAbsolutePath resolves against the process
		// working directory; a value that is not a valid URI throws URISyntaxException.
		String apiGatewayHome = System.getProperty("apigateway.home.uri", ".");
		URI uri = new URI(apiGatewayHome);			
		File f = new File(uri.getPath(), "config" + File.separator + STARTUP_CONFIG_ANALYTICS_DS);
		return f.getAbsolutePath();
	}	
	
	/**
	 * Host, port and protocol depend on the probe result; every other field is copied from its key
	 * whenever the key is present, reachable or not, so a missing key leaves that field at its
	 * initial value.
	 */
	private void readFromProperties(PropertiesConfiguration configuration, AnalyticsDataStoreDestination destination, boolean isAnalyticsDataStoreAccessable){
		if(isAnalyticsDataStoreAccessable){
			if(configuration.containsKey(ANALYTICS_DS_HTTPS_ENABLED_PROP_NAME)){
				// Boolean.parseBoolean accepts "true" in any letter case; any other value, "yes"
				// included, gives "http". The raw value is also stored as httpsEnabled further
				// down.
				String protocol = Boolean.parseBoolean((String)configuration.getProperty(ANALYTICS_DS_HTTPS_ENABLED_PROP_NAME))?"https":"http";
				destination.setProtocol(protocol);
			}
			// Example: "es1:9240,es2:9240" takes the first entry "es1:9240", giving hostName "es1"
			// and port "9240". hostAndPort[1] exists here because isHostAccessable returned true
			// only after finding text after the first colon of this same entry.
			if(configuration.containsKey(ANALYTICS_DS_HOSTS_PROP_NAME)){
				String hosts = configuration.getString(ANALYTICS_DS_HOSTS_PROP_NAME);
				String host = "";
				if(hosts.contains(","))
					host = hosts.split(",")[0];
				else
					host = hosts;
				String[] hostAndPort = host.split(":");
				destination.setHostName(hostAndPort[0]);
				destination.setPort(hostAndPort[1]);
			}			
		}else{
			if(configuration.containsKey(ANALYTICS_DS_HTTPS_ENABLED_PROP_NAME)){
				destination.setProtocol(ANALYTICS_DS_DEFAULT_VALUE);
			}
			if(configuration.containsKey(ANALYTICS_DS_HOSTS_PROP_NAME)){
				destination.setHostName(ANALYTICS_DS_DEFAULT_VALUE);
				destination.setPort(ANALYTICS_DS_DEFAULT_VALUE);
			}
		}
		// From here each key maps to one destination field; values are stored as raw strings with
		// no parsing or validation, and XML escaping happens only later in updateFile.
		if(configuration.containsKey(ANALYTICS_DS_BASIC_AUTH_USER_NAME_PROP_NAME)){
			destination.setUserName((String)configuration.getProperty(ANALYTICS_DS_BASIC_AUTH_USER_NAME_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_BASIC_AUTH_PASSWORD_PROP_NAME)){
			destination.setPassword((String)configuration.getProperty(ANALYTICS_DS_BASIC_AUTH_PASSWORD_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_HTTPS_KEYSTORE_PATH_PROP_NAME)){
			destination.setKeystoreName((String)configuration.getProperty(ANALYTICS_DS_HTTPS_KEYSTORE_PATH_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_HTTPS_KEYSTORE_PASSWORD_PROP_NAME)){
			destination.setKeystorePassword((String)configuration.getProperty(ANALYTICS_DS_HTTPS_KEYSTORE_PASSWORD_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_HTTPS_KEYSTORE_ALIAS_PROP_NAME)){
			destination.setKeystoreAlias((String)configuration.getProperty(ANALYTICS_DS_HTTPS_KEYSTORE_ALIAS_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_HTTPS_TRUSTSTORE_PATH_PROP_NAME)){
			destination.setTruststoreName((String)configuration.getProperty(ANALYTICS_DS_HTTPS_TRUSTSTORE_PATH_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_HTTPS_TRUSTSTORE_PASSWORD_PROP_NAME)){
			destination.setTruststorePassword((String)configuration.getProperty(ANALYTICS_DS_HTTPS_TRUSTSTORE_PASSWORD_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_CONN_KEEP_ALIVE_PROP_NAME)){
			destination.setKeepAlive((String)configuration.getProperty(ANALYTICS_DS_CONN_KEEP_ALIVE_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_MAX_PERSISTENT_CONN_PROP_NAME)){
			destination.setKeepAliveMaxConnections((String)configuration.getProperty(ANALYTICS_DS_MAX_PERSISTENT_CONN_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_MAX_PERSISTENT_CONN_PER_ROUTE_PROP_NAME)){
			destination.setKeepAliveMaxConnectionsPerRoute((String)configuration.getProperty(ANALYTICS_DS_MAX_PERSISTENT_CONN_PER_ROUTE_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_CONN_TIME_OUT_IN_MILLIS_PROP_NAME)){
			destination.setConnectionTimeout((String)configuration.getProperty(ANALYTICS_DS_CONN_TIME_OUT_IN_MILLIS_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_READ_TIME_OUT_IN_MILLIS_PROP_NAME)){
			destination.setSocketTimeout((String)configuration.getProperty(ANALYTICS_DS_READ_TIME_OUT_IN_MILLIS_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_MAX_RETRY_TIME_OUT_PROP_NAME)){
			destination.setMaxRetryTimeout((String)configuration.getProperty(ANALYTICS_DS_MAX_RETRY_TIME_OUT_PROP_NAME));
		}
		// The https-enabled value is kept verbatim here, besides the protocol derived from it
		// above when the host was reachable.
		if(configuration.containsKey(ANALYTICS_DS_HTTPS_ENABLED_PROP_NAME)){
			destination.setHttpsEnabled((String)configuration.getProperty(ANALYTICS_DS_HTTPS_ENABLED_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_OUTBOUND_PROXY_ENABLED_PROP_NAME)){
			destination.setOutboundProxyEnabled((String)configuration.getProperty(ANALYTICS_DS_OUTBOUND_PROXY_ENABLED_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_OUTBOUND_PROXY_ALIAS_NAME_PROP_NAME)){
			destination.setOutboundProxyAlias((String)configuration.getProperty(ANALYTICS_DS_OUTBOUND_PROXY_ALIAS_NAME_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_ENABLE_HOST_NAME_VERIFICATION_PROP_NAME)){
			destination.setHttpsEnforceHostnameVerification((String)configuration.getProperty(ANALYTICS_DS_ENABLE_HOST_NAME_VERIFICATION_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_SNIFF_ENABLED_PROP_NAME)){
			destination.setSniffEnabled((String)configuration.getProperty(ANALYTICS_DS_SNIFF_ENABLED_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_SNIFF_TIME_INTERVAL_IN_MILLIS_PROP_NAME)){
			destination.setSniffTimeInterval((String)configuration.getProperty(ANALYTICS_DS_SNIFF_TIME_INTERVAL_IN_MILLIS_PROP_NAME));
		}
		if(configuration.containsKey(ANALYTICS_DS_STARTUP_CLIENT_HEAP_SIZE)){
			destination.setClientHttpResponseSize((String)configuration.getProperty(ANALYTICS_DS_STARTUP_CLIENT_HEAP_SIZE));
		}
		if(configuration.containsKey(TENANT_NAME)){
			destination.setTenantId((String)configuration.getProperty(TENANT_NAME));
		}
	}

	/**
	 * Probes only the first comma-separated host by opening and closing a plain TCP connection; no
	 * HTTP request is sent, so any listener on that port counts as reachable. Any failure, such as
	 * an unknown host, a refused connection or a non-numeric port, is caught below and gives
	 * false.
	 */
	private boolean isHostAccessable(PropertiesConfiguration configuration){
		try {
			if(!configuration.containsKey(ANALYTICS_DS_HOSTS_PROP_NAME)){
				return false;
			}
			String hosts = configuration.getString(ANALYTICS_DS_HOSTS_PROP_NAME);
			String host = "";
			if(hosts.contains(","))
				host = hosts.split(",")[0];
			else
				host = hosts;
			// "es1" has no colon and "es1:" splits to a single element, so both return false
			// before any name lookup.
			if(!host.contains(":") || host.split(":").length <= 1)
				return false;
			String hostName = host.split(":")[0];
			// Example: "es1:9240:x" splits into three parts and uses "9240"; "es1:abc" throws
			// NumberFormatException, and a port outside 0 to 65535 makes the Socket constructor
			// throw IllegalArgumentException, both caught below.
			int port = Integer.parseInt(host.split(":")[1]);
			InetAddress hostAddress = InetAddress.getByName(hostName);
			// This constructor connects at once with no explicit timeout, so startup waits here
			// until the connection succeeds or the platform gives up.
			Socket so = new Socket(hostAddress, port);
			so.close();		
			return true;
		} catch (Exception e) {
			LOG_RES.logger().debugString(() -> "Error while reading Analytics Data Store host");
		}
		return false;
	}
	


	/**
	 * Reads the whole file, formats the replacement from the destination's 24 values in the
	 * format's key order, and replaces only the first regex match.
	 */
	private void updateFile(AnalyticsDataStoreDestination destination ,String filePath, String regex, String replaceFormat ) throws IOException{
		String text = readAsString(filePath);
		// Each value is XML-escaped first, so &, < and quote characters in a value become entities
		// instead of ending the attribute or breaking the document.
		String replacement = String.format(replaceFormat, escapeXml(destination.getProtocol(), destination.getHostName(),destination.getPort(),destination.getUserName(),destination.getPassword(),destination.getKeystoreName(),destination.getKeystorePassword(),destination.getKeystoreAlias(),destination.getTruststoreName(),destination.getTruststorePassword(),destination.getKeepAlive(),destination.getKeepAliveMaxConnections(),destination.getKeepAliveMaxConnectionsPerRoute(),destination.getConnectionTimeout(),destination.getSocketTimeout(),destination.getMaxRetryTimeout(),destination.getHttpsEnabled(),destination.getOutboundProxyEnabled(),destination.getOutboundProxyAlias(),destination.getHttpsEnforceHostnameVerification(),destination.getSniffEnabled(),destination.getSniffTimeInterval(),destination.getClientHttpResponseSize(), destination.getTenantId()));
		// quoteReplacement makes $ and \ in the values literal; without it a password such as
		// "a$1" would be read as a group reference, and since the regex has no groups,
		// replaceFirst would throw.
		String replaced = text.replaceFirst(regex, Matcher.quoteReplacement(replacement));
		// Writing only on a real change leaves the file and its timestamp alone when the values
		// match the last run or the regex found nothing.
		boolean isChanged = !text.equals(replaced);
		if(isChanged){
			// newBufferedWriter truncates the existing file before writing, so the whole text is
			// replaced in place.
			try (Writer fw = Files.newBufferedWriter(Paths.get(filePath), UTF8)){
				fw.write(replaced);
			}
		}		
	}		
	
	/**
	 * The returned array becomes String.format's whole argument array, so its order is the
	 * placeholder order; a null value stays null after escaping.
	 */
	private static Object[] escapeXml(String... values) {
		return Arrays.stream(values).map(StringEscapeUtils::escapeXml).toArray();
	}

	/**
	 * Every line containing the key as a substring is replaced, which also catches commented or
	 * longer keys: "#apigw.kibana.autostart=true" becomes "apigw.kibana.autostart=false". If no
	 * line contains it, the setting is appended at the end.
	 */
	private void updateKibanaUIConfigurationFile() throws IOException{
		String uiConfigPath = getUIConfigurationPath();	
		// A missing file makes readAllLines throw NoSuchFileException, so nothing is created;
		// invalid UTF-8 throws MalformedInputException. Both are IOExceptions handled by the
		// startup method.
		List<String> lines = readAllLines(uiConfigPath);
		
		boolean hasKibanaAutostart = false;
		String autostartText = APIGW_KIBANA_AUTOSTART +"=false";
		for(int i =0; i<lines.size(); i++){
			String line = lines.get(i);
			if(line.contains(APIGW_KIBANA_AUTOSTART)){
				lines.set(i,autostartText);
				hasKibanaAutostart = true;
			}
		}					
		
		if(!hasKibanaAutostart) {
			lines.add(autostartText);
		}
		
		// The file is rewritten on every call, even when the key already read false.
		writeToFile(lines, uiConfigPath);
	}
	
	/**
	 * Every line, the last one included, ends with "\n" whatever separators the file had before;
	 * the writer truncates the file first.
	 */
	private void writeToFile(List<String> lines, String path) throws IOException {
		try (Writer fw = Files.newBufferedWriter(Paths.get(path), UTF8)) {
		    for (String line : lines) {
		    	fw.write(line);		    	
		    	fw.write('\n');
			}
		}
	}

	/**
	 * Decodes strictly as UTF-8 and fails on malformed input, unlike readAsString.
	 */
	private List<String> readAllLines(String path) throws IOException {
		return Files.readAllLines(Paths.get(path), UTF8);
	}
	
	/**
	 * The String constructor replaces malformed UTF-8 with U+FFFD instead of failing, and
	 * updateFile writes that text back when the entry changes.
	 */
	private String readAsString(String path) throws IOException {
        byte[] text = Files.readAllBytes(Paths.get(path));
        return new String(text, 0, text.length, UTF8);
    }
	
	/**
	 * Resolved the same way as getAnalyticsDataStoreConfigPathname: "file:/opt/gw/" gives
	 * "/opt/gw/config/resources/beans/gateway-core.xml".
	 */
	private String getGatewayCoreBeansPath() throws URISyntaxException, MalformedURLException {
		String apiGatewayHome = System.getProperty("apigateway.home.uri", ".");
		URI uri = new URI(apiGatewayHome);			
		File f = new File(uri.getPath(), "config" + File.separator + GATEWAY_CORE_BEANS_PATH);
		return f.getAbsolutePath();
	}	
	
	/**
	 * Example: install root "/opt/sag" and instance "default" give
	 * "/opt/sag/profiles/IS_default/apigateway/config/uiconfiguration.properties"; the separators
	 * in the format are literal slashes.
	 */
	private String getUIConfigurationPath(){
		String sagHome = Server.getResources().getInstallRootDir().getAbsolutePath();

		// This local is the server instance name and shadows the singleton field of the same name.
		String instance = Server.getResources().getInstanceName();
		String uiConfigPath = String.format(UI_CONFIG_PATH, sagHome, instance);
		return uiConfigPath;		
	}
		
		
	/**
	 * Mutable holder for the 24 values written into the beans entry, all kept as strings. Every
	 * field but protocol starts as the empty default; protocol is assigned only when the
	 * https-enabled key exists.
	 */
	static class AnalyticsDataStoreDestination {
		private String protocol;
		private String hostName = ANALYTICS_DS_DEFAULT_VALUE;
		private String port = ANALYTICS_DS_DEFAULT_VALUE;
		private String userName = ANALYTICS_DS_DEFAULT_VALUE;
		private String password = ANALYTICS_DS_DEFAULT_VALUE;
		private String keystoreName = ANALYTICS_DS_DEFAULT_VALUE;
		private String keystorePassword = ANALYTICS_DS_DEFAULT_VALUE;
		private String keystoreAlias = ANALYTICS_DS_DEFAULT_VALUE;
		private String truststoreName = ANALYTICS_DS_DEFAULT_VALUE;
		private String truststorePassword = ANALYTICS_DS_DEFAULT_VALUE;
		private String keepAlive = ANALYTICS_DS_DEFAULT_VALUE;
		private String keepAliveMaxConnections = ANALYTICS_DS_DEFAULT_VALUE;
		private String keepAliveMaxConnectionsPerRoute = ANALYTICS_DS_DEFAULT_VALUE;
		private String connectionTimeout = ANALYTICS_DS_DEFAULT_VALUE;
		private String socketTimeout = ANALYTICS_DS_DEFAULT_VALUE;
		private String maxRetryTimeout = ANALYTICS_DS_DEFAULT_VALUE;
		private String httpsEnabled = ANALYTICS_DS_DEFAULT_VALUE;
		private String outboundProxyEnabled = ANALYTICS_DS_DEFAULT_VALUE;
		private String outboundProxyAlias = ANALYTICS_DS_DEFAULT_VALUE;
		private String httpsEnforceHostnameVerification = ANALYTICS_DS_DEFAULT_VALUE;
		private String sniffEnabled = ANALYTICS_DS_DEFAULT_VALUE;
		private String sniffTimeInterval = ANALYTICS_DS_DEFAULT_VALUE;
		private String clientHttpResponseSize = ANALYTICS_DS_DEFAULT_VALUE;
		private String tenantId = ANALYTICS_DS_DEFAULT_VALUE;
		
		public String getProtocol() {
			return protocol;
		}
		
		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}
		
		public String getHostName() {
			return hostName;
		}
		
		public void setHostName(String hostName) {
			this.hostName = hostName;
		}
		
		public String getPort() {
			return port;
		}
		
		public void setPort(String port) {
			this.port = port;
		}
		
		public String getUserName() {
			return userName;
		}
		
		public void setUserName(String userName) {
			this.userName = userName;
		}
		
		public String getPassword() {
			return password;
		}
		
		public void setPassword(String password) {
			this.password = password;
		}
		
		public String getKeystoreName() {
			return keystoreName;
		}
		
		public void setKeystoreName(String keystoreName) {
			this.keystoreName = keystoreName;
		}
		
		public String getKeystoreAlias() {
			return keystoreAlias;
		}
		
		public void setKeystoreAlias(String keystoreAlias) {
			this.keystoreAlias = keystoreAlias;
		}
		
		public String getTruststoreName() {
			return truststoreName;
		}
		
		public void setTruststoreName(String truststoreName) {
			this.truststoreName = truststoreName;
		}
		
		public String getKeystorePassword() {
			return keystorePassword;
		}
		
		public void setKeystorePassword(String keystorePassword) {
			this.keystorePassword = keystorePassword;
		}
		
		public String getTruststorePassword() {
			return truststorePassword;
		}
		
		public void setTruststorePassword(String truststorePassword) {
			this.truststorePassword = truststorePassword;
		}

		public String getKeepAlive() {
			return keepAlive;
		}

		public void setKeepAlive(String keepAlive) {
			this.keepAlive = keepAlive;
		}

		public String getKeepAliveMaxConnections() {
			return keepAliveMaxConnections;
		}

		public void setKeepAliveMaxConnections(String keepAliveMaxConnections) {
			this.keepAliveMaxConnections = keepAliveMaxConnections;
		}

		public String getKeepAliveMaxConnectionsPerRoute() {
			return keepAliveMaxConnectionsPerRoute;
		}

		public void setKeepAliveMaxConnectionsPerRoute(
				String keepAliveMaxConnectionsPerRoute) {
			this.keepAliveMaxConnectionsPerRoute = keepAliveMaxConnectionsPerRoute;
		}

		public String getConnectionTimeout() {
			return connectionTimeout;
		}

		public void setConnectionTimeout(String connectionTimeout) {
			this.connectionTimeout = connectionTimeout;
		}

		public String getSocketTimeout() {
			return socketTimeout;
		}

		public void setSocketTimeout(String socketTimeout) {
			this.socketTimeout = socketTimeout;
		}

		public String getMaxRetryTimeout() {
			return maxRetryTimeout;
		}

		public void setMaxRetryTimeout(String maxRetryTimeout) {
			this.maxRetryTimeout = maxRetryTimeout;
		}

		public String getHttpsEnabled() {
			return httpsEnabled;
		}

		public void setHttpsEnabled(String httpsEnabled) {
			this.httpsEnabled = httpsEnabled;
		}

		public String getOutboundProxyEnabled() {
			return outboundProxyEnabled;
		}

		public void setOutboundProxyEnabled(String outboundProxyEnabled) {
			this.outboundProxyEnabled = outboundProxyEnabled;
		}

		public String getOutboundProxyAlias() {
			return outboundProxyAlias;
		}

		public void setOutboundProxyAlias(String outboundProxyAlias) {
			this.outboundProxyAlias = outboundProxyAlias;
		}

		public String getHttpsEnforceHostnameVerification() {
			return httpsEnforceHostnameVerification;
		}

		public void setHttpsEnforceHostnameVerification(
				String httpsEnforceHostnameVerification) {
			this.httpsEnforceHostnameVerification = httpsEnforceHostnameVerification;
		}

		public String getSniffEnabled() {
			return sniffEnabled;
		}

		public void setSniffEnabled(String sniffEnabled) {
			this.sniffEnabled = sniffEnabled;
		}

		public String getSniffTimeInterval() {
			return sniffTimeInterval;
		}

		public void setSniffTimeInterval(String sniffTimeInterval) {
			this.sniffTimeInterval = sniffTimeInterval;
		}

		public String getClientHttpResponseSize() {
			return clientHttpResponseSize;
		}

		public void setClientHttpResponseSize(String clientHttpResponseSize) {
			this.clientHttpResponseSize = clientHttpResponseSize;
		}

		/**
		 * Last in updateFile's argument list, so it fills the tenantId entry at the end of the
		 * format.
		 */
		public String getTenantId() {
			return tenantId;
		}

		public void setTenantId(String tenantId) {
			this.tenantId = tenantId;
		}

	}
	


	
}
