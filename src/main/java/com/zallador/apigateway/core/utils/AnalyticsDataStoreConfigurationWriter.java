/*
 * Rewrites the analytics data store properties file on disk from a gateway Configuration whose id
 * is analyticsDataStoreDestinationConfig. writeToFile(Configuration) turns the non-empty config
 * properties into a string map and reads the current file. mapToFilePropertyValues then builds one
 * replacement line per file key through getAnalyticsDataStorePropertyText, and
 * replacePropertyLines swaps in or comments out the matching lines before every line is written
 * back. Config names (camelCase) differ from file keys (apigw.analytics.ds.*), and the switch is
 * where the two are joined. The three passwords come from the PassmanStore reader by fixed
 * handles, not from the config values. IO or URI failures end the call with only a debug log.
 */
package com.zallador.apigateway.core.utils;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds no per-call fields, so each call works only on its own maps and on the file, and the
 * shared instance carries nothing from one call to the next.
 */
public class AnalyticsDataStoreConfigurationWriter {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AnalyticsDataStoreConfigurationWriter.class, ILoggerProvider.LoggingFacility.CONFIGURATION);
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Resolved under the home folder's config directory by getAnalyticsDataStoreConfigPathname,
     * giving for example ./config/resources/elasticsearch/analyticsds.properties when no home is
     * set.
     */
    private static final String STARTUP_CONFIG_ANALYTICS_DS = "resources/elasticsearch/analyticsds.properties";

    /**
     * File keys, used both as map keys and as substrings searched for in file lines. Some are
     * prefixes of others: apigw.analytics.ds.http.keepAlive is contained in every
     * keepAlive.maxConnections line, and keepAlive.maxConnections in every
     * keepAlive.maxConnectionsPerRoute line, which is why replacePropertyLines needs a tie-break.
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
    public static final String ANALYTICS_DS_STARTUP_CLIENT_HEAP_SIZE = "apigw.analytics.ds.client.http.response.size";
    public static final String ANALYTICS_DS_TENANT_NAME = "apigw.analytics.ds.tenantId";

    /**
     * Names as they arrive in Configuration.getProperties(). Each maps to one file key in
     * getAnalyticsDataStorePropertyText, except port, which is joined into the hosts line, and
     * protocol, which only affects the httpsEnabled line.
     */
    public static final String ANALYTICS_DS_CONFIG_HOSTS_NAME = "hostName";
    public static final String ANALYTICS_DS_CONFIG_SNIFF_TIME_INTERVAL_NAME = "sniffTimeInterval";
    public static final String ANALYTICS_DS_CONFIG_MAX_RETRY_TIME_OUT_NAME = "maxRetryTimeout";
    public static final String ANALYTICS_DS_CONFIG_SNIFF_ENABLED_NAME = "sniffEnabled";
    public static final String ANALYTICS_DS_CONFIG_HTTPS_KEYSTORE_NAME = "keystoreName";
    public static final String ANALYTICS_DS_CONFIG_MAX_PERSISTENT_CONN_PER_ROUTE_NAME = "keepAliveMaxConnectionsPerRoute";
    public static final String ANALYTICS_DS_CONFIG_PROTOCOL_NAME = "protocol";
    public static final String ANALYTICS_DS_CONFIG_PASSWORD_NAME = "password";
    public static final String ANALYTICS_DS_CONFIG_HTTPS_TRUSTSTORE_PASSWORD_NAME = "truststorePassword";
    public static final String ANALYTICS_DS_CONFIG_HTTPS_TRUSTSTORE_NAME = "truststoreName";
    public static final String ANALYTICS_DS_CONFIG_READ_TIME_OUT_IN_MILLIS_NAME = "socketTimeout";
    public static final String ANALYTICS_DS_CONFIG_CONN_TIME_OUT_IN_MILLIS_NAME = "connectionTimeout";
    public static final String ANALYTICS_DS_CONFIG_CONN_KEEP_ALIVE_NAME = "keepAlive";
    public static final String ANALYTICS_DS_CONFIG_HTTPS_KEYSTORE_PASSWORD_NAME = "keystorePassword";
    public static final String ANALYTICS_DS_CONFIG_ENABLE_HOST_NAME_VERIFICATION_NAME = "httpsEnforceHostnameVerification";
    public static final String ANALYTICS_DS_CONFIG_HTTPS_ENABLED_NAME = "httpsEnabled";
    public static final String ANALYTICS_DS_CONFIG_OUTBOUND_PROXY_ENABLED_NAME = "outboundProxyEnabled";
    public static final String ANALYTICS_DS_CONFIG_USERNAME_NAME = "userName";
    public static final String ANALYTICS_DS_CONFIG_STARTUP_CLIENT_HEAP_SIZE = "clientHttpResponseSize";
    public static final String ANALYTICS_DS_CONFIG_PORT_NAME = "port";
    public static final String ANALYTICS_DS_CONFIG_HTTPS_KEYSTORE_ALIAS_NAME = "keystoreAlias";
    public static final String ANALYTICS_DS_CONFIG_MAX_PERSISTENT_CONN_NAME = "keepAliveMaxConnections";
    public static final String ANALYTICS_DS_CONFIG_TENANT_NAME = "tenantId";
    public static final String ANALYTICS_DS_CONFIG_OUTBOUND_PROXY_ALIAS_NAME = "outboundProxyAlias";

    /**
     * Queried afresh on every write for the three secrets, so a changed secret shows up the next
     * time the file is rewritten.
     */
    private static PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
    /**
     * Created when the class loads; getInstance hands out this one object.
     */
    private static AnalyticsDataStoreConfigurationWriter instance = new AnalyticsDataStoreConfigurationWriter();

    public static AnalyticsDataStoreConfigurationWriter getInstance() {
        return instance;
    }

    /**
     * Does nothing unless the config id equals analyticsDataStoreDestinationConfig, ignoring case;
     * a null id just fails the comparison. A null config throws NullPointerException, which the
     * catch below does not cover.
     */
    public void writeToFile(Configuration config) {

        try {
            if ("analyticsDataStoreDestinationConfig".equalsIgnoreCase(config.getConfigId())) {
                Map<String, String> properties = new HashMap<>();

                // A null property map acts as an empty one: every optional line is then commented
                // out and hosts becomes changeOnInstall.
                if (config.getProperties() != null) {
                    // Values are stringified, and null or empty strings are dropped, so a later
                    // containsKey check means present and non-empty. A blank value such as a
                    // single space is kept and written as is.
                    properties.putAll(config.getProperties().entrySet().stream()
                            .filter(e -> e.getValue() != null && !isEmpty(e.getValue().toString()))
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString())));
                }

                String analyticsDataStoreConfigPathname = getAnalyticsDataStoreConfigPathname();
                // The whole file is loaded before writing because the writer truncates it on open;
                // lines holding no file key pass through unchanged.
                List<String> lines = readAllLines(analyticsDataStoreConfigPathname);
                replacePropertyLines(lines, mapToFilePropertyValues(properties));

                // The file is rewritten even when no line changed.
                writeToFile(lines, analyticsDataStoreConfigPathname);
            }
        } catch (URISyntaxException | IOException e) {
            // The exception itself is not logged. A failure while reading leaves the file as it
            // was, while one during writing can leave it truncated.
            LOG_RES.logger().debugString(() -> "Error while rewriting Analytics Data Store configuration file.");
        }
    }

    /**
     * Returns exactly 22 entries, one for every file key, so every key is checked against the
     * file. Each value is either a full key=value line or an empty string, which tells
     * replacePropertyLines to comment that line out.
     */
    private Map<String, String> mapToFilePropertyValues(Map<String, String> properties) {
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put(ANALYTICS_DS_HOSTS_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_HOSTS_PROP_NAME));
        resultMap.put(ANALYTICS_DS_CONN_KEEP_ALIVE_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_CONN_KEEP_ALIVE_PROP_NAME));
        resultMap.put(ANALYTICS_DS_CONN_TIME_OUT_IN_MILLIS_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_CONN_TIME_OUT_IN_MILLIS_PROP_NAME));
        resultMap.put(ANALYTICS_DS_READ_TIME_OUT_IN_MILLIS_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_READ_TIME_OUT_IN_MILLIS_PROP_NAME));
        resultMap.put(ANALYTICS_DS_MAX_RETRY_TIME_OUT_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_MAX_RETRY_TIME_OUT_PROP_NAME));
        resultMap.put(ANALYTICS_DS_MAX_PERSISTENT_CONN_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_MAX_PERSISTENT_CONN_PROP_NAME));
        resultMap.put(ANALYTICS_DS_MAX_PERSISTENT_CONN_PER_ROUTE_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_MAX_PERSISTENT_CONN_PER_ROUTE_PROP_NAME));
        resultMap.put(ANALYTICS_DS_BASIC_AUTH_USER_NAME_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_BASIC_AUTH_USER_NAME_PROP_NAME));
        resultMap.put(ANALYTICS_DS_BASIC_AUTH_PASSWORD_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_BASIC_AUTH_PASSWORD_PROP_NAME));
        resultMap.put(ANALYTICS_DS_HTTPS_KEYSTORE_PATH_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_HTTPS_KEYSTORE_PATH_PROP_NAME));
        resultMap.put(ANALYTICS_DS_HTTPS_TRUSTSTORE_PATH_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_HTTPS_TRUSTSTORE_PATH_PROP_NAME));
        resultMap.put(ANALYTICS_DS_HTTPS_KEYSTORE_PASSWORD_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_HTTPS_KEYSTORE_PASSWORD_PROP_NAME));
        resultMap.put(ANALYTICS_DS_HTTPS_KEYSTORE_ALIAS_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_HTTPS_KEYSTORE_ALIAS_PROP_NAME));
        resultMap.put(ANALYTICS_DS_HTTPS_TRUSTSTORE_PASSWORD_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_HTTPS_TRUSTSTORE_PASSWORD_PROP_NAME));
        resultMap.put(ANALYTICS_DS_HTTPS_ENABLED_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_HTTPS_ENABLED_PROP_NAME));
        resultMap.put(ANALYTICS_DS_OUTBOUND_PROXY_ENABLED_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_OUTBOUND_PROXY_ENABLED_PROP_NAME));
        resultMap.put(ANALYTICS_DS_OUTBOUND_PROXY_ALIAS_NAME_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_OUTBOUND_PROXY_ALIAS_NAME_PROP_NAME));
        resultMap.put(ANALYTICS_DS_ENABLE_HOST_NAME_VERIFICATION_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_ENABLE_HOST_NAME_VERIFICATION_PROP_NAME));
        resultMap.put(ANALYTICS_DS_SNIFF_ENABLED_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_SNIFF_ENABLED_PROP_NAME));
        resultMap.put(ANALYTICS_DS_SNIFF_TIME_INTERVAL_IN_MILLIS_PROP_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_SNIFF_TIME_INTERVAL_IN_MILLIS_PROP_NAME));
        resultMap.put(ANALYTICS_DS_STARTUP_CLIENT_HEAP_SIZE, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_STARTUP_CLIENT_HEAP_SIZE));
        resultMap.put(ANALYTICS_DS_TENANT_NAME, getAnalyticsDataStorePropertyText(properties, ANALYTICS_DS_TENANT_NAME));
        return resultMap;
    }

    /**
     * This method returns a property text by the given properties Map. The text will become a property value in the property file.
     * @param properties Map with the configuration property names as a Key and their values as a Value.
     * @param analyticsDSConfigFilePropName The Elastic Search property name which exists as a Key in the analyticsds.properties file.
     * @return The text which will be stored in the analyticsds.properties file.
     * Ex. apigw.analytics.ds.hosts=changeOnInstall
     */
    private String getAnalyticsDataStorePropertyText(Map<String, String> properties, String analyticsDSConfigFilePropName) {
        // Stays empty for an absent config value or an empty secret, and an empty result disables
        // the line.
        String propertyText = "";

        // Each case emits the file key, '=', and the config value verbatim; for example
        // keepAlive=true becomes apigw.analytics.ds.http.keepAlive=true.
        switch (analyticsDSConfigFilePropName) {
            case ANALYTICS_DS_HOSTS_PROP_NAME:
                propertyText = buildPropertyTextByHostAndPort(properties);
                break;

            case ANALYTICS_DS_CONN_KEEP_ALIVE_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_CONN_KEEP_ALIVE_NAME)) {
                    propertyText = ANALYTICS_DS_CONN_KEEP_ALIVE_PROP_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_CONN_KEEP_ALIVE_NAME);
                }
                break;

            case ANALYTICS_DS_CONN_TIME_OUT_IN_MILLIS_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_CONN_TIME_OUT_IN_MILLIS_NAME)) {
                    propertyText = ANALYTICS_DS_CONN_TIME_OUT_IN_MILLIS_PROP_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_CONN_TIME_OUT_IN_MILLIS_NAME);
                }
                break;

            case ANALYTICS_DS_READ_TIME_OUT_IN_MILLIS_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_READ_TIME_OUT_IN_MILLIS_NAME)) {
                    propertyText = ANALYTICS_DS_READ_TIME_OUT_IN_MILLIS_PROP_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_READ_TIME_OUT_IN_MILLIS_NAME);
                }
                break;

            case ANALYTICS_DS_MAX_RETRY_TIME_OUT_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_MAX_RETRY_TIME_OUT_NAME)) {
                    propertyText = ANALYTICS_DS_MAX_RETRY_TIME_OUT_PROP_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_MAX_RETRY_TIME_OUT_NAME);
                }
                break;

            case ANALYTICS_DS_MAX_PERSISTENT_CONN_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_MAX_PERSISTENT_CONN_NAME)) {
                    propertyText = ANALYTICS_DS_MAX_PERSISTENT_CONN_PROP_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_MAX_PERSISTENT_CONN_NAME);
                }
                break;

            case ANALYTICS_DS_MAX_PERSISTENT_CONN_PER_ROUTE_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_MAX_PERSISTENT_CONN_PER_ROUTE_NAME)) {
                    propertyText = ANALYTICS_DS_MAX_PERSISTENT_CONN_PER_ROUTE_PROP_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_MAX_PERSISTENT_CONN_PER_ROUTE_NAME);
                }
                break;

            case ANALYTICS_DS_BASIC_AUTH_USER_NAME_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_USERNAME_NAME))
                {
                    propertyText = ANALYTICS_DS_BASIC_AUTH_USER_NAME_PROP_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_USERNAME_NAME);
                }
                break;

            case ANALYTICS_DS_BASIC_AUTH_PASSWORD_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_PASSWORD_NAME)) {
                    // Only the presence of password in the config matters; its value is never
                    // written. The secret is fetched by handle, and a null or empty secret leaves
                    // the text empty so the line is commented out.
                    String password = passmanStoreReader.readSecret("gateway.destination.analytics.ds.handle");
                    if (!isEmpty(password)) {
                        propertyText = ANALYTICS_DS_BASIC_AUTH_PASSWORD_PROP_NAME + "=" + password;
                    }
                }
                break;

            case ANALYTICS_DS_HTTPS_KEYSTORE_PATH_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_HTTPS_KEYSTORE_NAME)) {
                    propertyText = ANALYTICS_DS_HTTPS_KEYSTORE_PATH_PROP_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_HTTPS_KEYSTORE_NAME);
                }
                break;

            case ANALYTICS_DS_HTTPS_TRUSTSTORE_PATH_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_HTTPS_TRUSTSTORE_NAME)) {
                    propertyText = ANALYTICS_DS_HTTPS_TRUSTSTORE_PATH_PROP_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_HTTPS_TRUSTSTORE_NAME);
                }
                break;

            case ANALYTICS_DS_HTTPS_KEYSTORE_PASSWORD_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_HTTPS_KEYSTORE_PASSWORD_NAME)) {
                    // Same pattern with the keystore password handle: presence in the config
                    // triggers the lookup, and the stored secret is what gets written.
                    String password = passmanStoreReader.readSecret("gateway.destination.analytics.ds.keystorepwd.handle");
                    if (!isEmpty(password)) {
                        propertyText = ANALYTICS_DS_HTTPS_KEYSTORE_PASSWORD_PROP_NAME + "=" + password;
                    }
                }
                break;

            case ANALYTICS_DS_HTTPS_KEYSTORE_ALIAS_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_HTTPS_KEYSTORE_ALIAS_NAME)) {
                    propertyText = ANALYTICS_DS_HTTPS_KEYSTORE_ALIAS_PROP_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_HTTPS_KEYSTORE_ALIAS_NAME);
                }
                break;

            case ANALYTICS_DS_HTTPS_TRUSTSTORE_PASSWORD_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_HTTPS_TRUSTSTORE_PASSWORD_NAME)) {
                    // Same pattern with the truststore password handle.
                    String password = passmanStoreReader.readSecret("gateway.destination.analytics.ds.truststorepwd.handle");
                    if (!isEmpty(password)) {
                        propertyText =  ANALYTICS_DS_HTTPS_TRUSTSTORE_PASSWORD_PROP_NAME + "=" + password;
                    }
                }
                break;

            case ANALYTICS_DS_HTTPS_ENABLED_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_HTTPS_ENABLED_NAME)) {
                    // httpsEnabled may still be 'false' while the protocol is already https;
                    // in that case https is written as enabled.
                    String httpEnabled = properties.get(ANALYTICS_DS_CONFIG_HTTPS_ENABLED_NAME);
                    // Example: httpsEnabled=false with protocol=HTTPS writes
                    // apigw.analytics.ds.https.enabled=true; httpsEnabled=false with
                    // protocol=http, or with no protocol, writes =false; any other httpsEnabled
                    // value is copied as is. httpEnabled cannot be null here because empty values
                    // were filtered out.
                    if (httpEnabled.equalsIgnoreCase("false") &&
                            properties.containsKey(ANALYTICS_DS_CONFIG_PROTOCOL_NAME) &&
                            properties.get(ANALYTICS_DS_CONFIG_PROTOCOL_NAME).equalsIgnoreCase("https")) {
                        propertyText = ANALYTICS_DS_HTTPS_ENABLED_PROP_NAME + "=true";
                    } else {
                        propertyText = ANALYTICS_DS_HTTPS_ENABLED_PROP_NAME + "=" + httpEnabled;
                    }
                }
                break;

            case ANALYTICS_DS_OUTBOUND_PROXY_ENABLED_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_OUTBOUND_PROXY_ENABLED_NAME)) {
                    propertyText = ANALYTICS_DS_OUTBOUND_PROXY_ENABLED_PROP_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_OUTBOUND_PROXY_ENABLED_NAME);
                }
                break;

            case ANALYTICS_DS_OUTBOUND_PROXY_ALIAS_NAME_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_OUTBOUND_PROXY_ALIAS_NAME)) {
                    propertyText = ANALYTICS_DS_OUTBOUND_PROXY_ALIAS_NAME_PROP_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_OUTBOUND_PROXY_ALIAS_NAME);
                }
                break;

            case ANALYTICS_DS_ENABLE_HOST_NAME_VERIFICATION_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_ENABLE_HOST_NAME_VERIFICATION_NAME)) {
                    propertyText = ANALYTICS_DS_ENABLE_HOST_NAME_VERIFICATION_PROP_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_ENABLE_HOST_NAME_VERIFICATION_NAME);
                }
                break;

            case ANALYTICS_DS_SNIFF_ENABLED_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_SNIFF_ENABLED_NAME)) {
                    propertyText = ANALYTICS_DS_SNIFF_ENABLED_PROP_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_SNIFF_ENABLED_NAME);
                }
                break;

            case ANALYTICS_DS_SNIFF_TIME_INTERVAL_IN_MILLIS_PROP_NAME:
                if (properties.containsKey(ANALYTICS_DS_CONFIG_SNIFF_TIME_INTERVAL_NAME)) {
                    propertyText = ANALYTICS_DS_SNIFF_TIME_INTERVAL_IN_MILLIS_PROP_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_SNIFF_TIME_INTERVAL_NAME);
                }
                break;

            case ANALYTICS_DS_STARTUP_CLIENT_HEAP_SIZE:
                if(properties.containsKey(ANALYTICS_DS_CONFIG_STARTUP_CLIENT_HEAP_SIZE)) {
                    propertyText = ANALYTICS_DS_STARTUP_CLIENT_HEAP_SIZE + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_STARTUP_CLIENT_HEAP_SIZE);
                }
                break;

            case ANALYTICS_DS_TENANT_NAME:
                if(properties.containsKey(ANALYTICS_DS_CONFIG_TENANT_NAME)) {
                    propertyText = ANALYTICS_DS_TENANT_NAME + "=" +
                            properties.get(ANALYTICS_DS_CONFIG_TENANT_NAME);
                }
                break;
        }
        return propertyText;
    }

    /**
     * Example: hostName=es1 and port=9200 give apigw.analytics.ds.hosts=es1:9200. If either is
     * missing the placeholder is written instead, so the hosts line is never commented out.
     */
    private String buildPropertyTextByHostAndPort(Map<String, String> properties) {

        if (properties.containsKey(ANALYTICS_DS_CONFIG_HOSTS_NAME) && properties
                .containsKey(ANALYTICS_DS_CONFIG_PORT_NAME)) {
            String hostName = properties.get(ANALYTICS_DS_CONFIG_HOSTS_NAME);
            String port = properties.get(ANALYTICS_DS_CONFIG_PORT_NAME);
            return ANALYTICS_DS_HOSTS_PROP_NAME + "=" + hostName + ":" + port;
        } else {
            return ANALYTICS_DS_HOSTS_PROP_NAME + "=changeOnInstall";
        }
    }

    private void replacePropertyLines(List<String> lines, Map<String, String> textMap) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Every key contained anywhere in the line counts, including in a commented-out line,
            // so #apigw.analytics.ds.sniff.enable=false is found and can be enabled again.
            List<String> list = textMap.keySet().stream().filter(line::contains).collect(Collectors.toList());
            if (!list.isEmpty()) {
                // Example: apigw.analytics.ds.http.keepAlive.maxConnections=50 matches both
                // http.keepAlive and http.keepAlive.maxConnections; the text before '=' equals the
                // latter, so it wins.
                String property = "";
                if (list.size() == 1) {
                    property = list.get(0); // take the first element
                } else {
                    // Among several matches, the key equal to the text before the first "=", with any
                    // leading "#" ignored, wins. Without an exact match, the first key found is used,
                    // and its order comes from HashMap iteration.
                    property = list.stream()
                            .filter(l -> l.equals(line.split("=")[0].replaceFirst("^#+", "").trim()))
                            .findFirst()
                            .orElse(list.get(0));
                }

                String text = textMap.get(property);

                // A non-empty text replaces the whole line, which also drops a leading '#' and the
                // old value. An empty text adds '#' only once, so repeated runs do not stack '#'
                // signs.
                if (!"".equals(text)) {
                    lines.set(i, textMap.get(property));
                } else if (!line.startsWith("#")) {
                    lines.set(i, "#" + line); // disable the property if the text is empty and not already disabled
                }
            }
        }
    }

    private void writeToFile(List<String> lines, String path) throws IOException {
        // The file is truncated as soon as it opens. Lines are joined with '\n' whatever
        // the platform separator is.
        try (Writer fw = Files.newBufferedWriter(Paths.get(path), UTF8)) {
            // Every line, the last included, is followed by '\n', so the file ends with a newline
            // unless the list is empty.
            for (String line : lines) {
                fw.write(line);
                fw.write('\n');
            }
        }
    }

    private List<String> readAllLines(String path) throws IOException {
        // A missing file or bytes that are not valid UTF-8 throw IOException here, so the caller
        // writes nothing.
        return Files.readAllLines(Paths.get(path), UTF8);
    }

    /**
     * Example: with apigateway.home.uri unset, "." gives
     * ./config/resources/elasticsearch/analyticsds.properties made absolute against the working
     * directory; file:/srv/gw gives /srv/gw/config/resources/elasticsearch/analyticsds.properties.
     * A value with characters not allowed in a URI, such as a space or backslash, throws
     * URISyntaxException.
     */
    private String getAnalyticsDataStoreConfigPathname() throws URISyntaxException, MalformedURLException {
        // The property is parsed as a URI, such as "file:" or a relative folder path, and its
        // decoded path is used.
        String apiGatewayHome = System.getProperty("apigateway.home.uri", ".");
        URI uri = new URI(apiGatewayHome);

        File f = new File(uri.getPath(), "config" + File.separator + STARTUP_CONFIG_ANALYTICS_DS);
        return f.getAbsolutePath();
    }

    /**
     * Whitespace-only text counts as non-empty.
     */
    private boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }
}
