/*
 * Builds the REST client for the analytics data store and keeps its startup properties file in
 * step with the injected settings. createClient turns the comma-separated "host:port" list into
 * HttpHost entries and hands client construction to getHTTPAsyncClientBuilder, which adds the IO
 * reactor, hostname verifier, optional SSL context from JKS stores, pool limits, basic credentials
 * and proxy routing, while getRequestConfigBuilder adds the timeouts. copyProperties fills blank
 * host, SSL and sniff settings from outside sources and saves the file, and hideSecrets swaps
 * stored passwords for secret-store keys. Each password getter resolves its value once through
 * storeInPassman and caches it in the matching *Internal field. The static tenant methods read and
 * write the same file that getConfiguration loads.
 */
package com.zallador.apigateway.core.datastore;

import com.zallador.apigateway.api.model.administration.OutboundProxySettings;
import com.zallador.apigateway.core.administration.ISOutboundProxySettingsManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.client.HttpAsyncResponseConsumerFactory;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.sniff.ElasticsearchNodesSniffer;
import org.elasticsearch.client.sniff.NodesSniffer;
import org.elasticsearch.client.sniff.Sniffer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component(AnalyticsDataStoreConfiguration.BEAN_NAME)
public class AnalyticsDataStoreConfiguration extends GatewayDataStoreConfiguration {

    public static final String BEAN_NAME = "analyticsDataStoreConfiguration";
    /**
     * Logging resources bound to the gateway commons facility. LOGGER is the logger taken from
     * them once, and the static methods log through LOG_RES.logger().
     */
    public static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(AnalyticsDataStoreConfiguration.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    public static final ILogger LOGGER = LOG_RES.logger();

    //properties
    private static final String STARTUP_CONFIG_ANALYTICS_DS = "resources/elasticsearch/analyticsds.properties";

    /**
     * The *_PROP_NAME constants are keys in the properties file. The matching *_PROP_KEY constants
     * are placeholder values: hideSecrets writes them in place of a real password, and
     * storeInPassman treats a configured value equal to one of them as "look this up in the secret
     * store under the same key".
     */
    public static final String ANALYTICS_DS_BASIC_AUTH_PASSWORD_PROP_NAME = "apigw.analytics.ds.http.password";
    public static final String ANALYTICS_DS_BASIC_AUTH_PASSWORD_PROP_KEY = "@secure.analytics.ds.http.password";
    public static final String ANALYTICS_DS_BASIC_AUTH_USER_NAME_PROP_NAME = "apigw.analytics.ds.http.username";
    private static final String ANALYTICS_DS_CONFIG_LOCATION_PROP_NAME =  "apigw.analytics.ds.config.location";
    private static final String ANALYTICS_DS_CONN_KEEP_ALIVE_PROP_NAME = "apigw.analytics.ds.http.keepAlive";
    private static final String ANALYTICS_DS_CONN_TIME_OUT_IN_MILLIS_PROP_NAME = "apigw.analytics.ds.http.connectionTimeout";
    public static final String ANALYTICS_DS_ENABLE_HOST_NAME_VERIFICATION_PROP_NAME = "apigw.analytics.ds.https.enforce.hostname.verification";
    public static final String ANALYTICS_DS_HOSTS_PROP_NAME = "apigw.analytics.ds.hosts";
    public static final String ANALYTICS_DS_HTTPS_ENABLED_PROP_NAME = "apigw.analytics.ds.https.enabled";
    private static final String ANALYTICS_DS_HTTPS_KEYSTORE_ALIAS_PROP_NAME = "apigw.analytics.ds.https.keystore.alias";
    public static final String ANALYTICS_DS_HTTPS_KEYSTORE_PASSWORD_PROP_NAME = "apigw.analytics.ds.https.keystore.password";
    public static final String ANALYTICS_DS_HTTPS_KEYSTORE_PASSWORD_PROP_KEY = "@secure.analytics.ds.http.keystore.password";
    private static final String ANALYTICS_DS_HTTPS_KEYSTORE_PATH_PROP_NAME = "apigw.analytics.ds.https.keystore.filepath";
    public static final String ANALYTICS_DS_HTTPS_TRUSTSTORE_PASSWORD_PROP_NAME = "apigw.analytics.ds.https.truststore.password";
    public static final String ANALYTICS_DS_HTTPS_TRUSTSTORE_PASSWORD_PROP_KEY = "@secure.analytics.ds.http.truststore.password";
    private static final String ANALYTICS_DS_HTTPS_TRUSTSTORE_PATH_PROP_NAME = "apigw.analytics.ds.https.truststore.filepath";
    private static final String ANALYTICS_DS_MAX_PERSISTENT_CONN_PER_ROUTE_PROP_NAME = "apigw.analytics.ds.http.keepAlive.maxConnectionsPerRoute";
    private static final String ANALYTICS_DS_MAX_PERSISTENT_CONN_PROP_NAME = "apigw.analytics.ds.http.keepAlive.maxConnections";
    private static final String ANALYTICS_DS_MAX_RETRY_TIME_OUT_PROP_NAME = "apigw.analytics.ds.http.maxRetryTimeout";
    private static final String ANALYTICS_DS_OUTBOUND_PROXY_ALIAS_NAME_PROP_NAME = "apigw.analytics.ds.outbound.proxy.alias";
    private static final String ANALYTICS_DS_OUTBOUND_PROXY_ENABLED_PROP_NAME = "apigw.analytics.ds.outbound.proxy.enabled";
    private static final String ANALYTICS_DS_READ_TIME_OUT_IN_MILLIS_PROP_NAME = "apigw.analytics.ds.http.socketTimeout";
    /**
     * Kept as a String so a blank value means "unset", which copyProperties then fills from
     * client.transport.sniff.
     */
    private static final String ANALYTICS_DS_SNIFF_ENABLED_PROP_NAME = "apigw.analytics.ds.sniff.enable";
    private static final String ANALYTICS_DS_SNIFF_TIME_INTERVAL_IN_MILLIS_PROP_NAME = "apigw.analytics.ds.sniff.timeInterval";
    private static final String ANALYTICS_DS_STARTUP_WAIT_IN_SECONDS_PROP_NAME = "apigw.analytics.ds.start.maxwait";
    /**
     * Size in megabytes. getHeapSize converts it to bytes, with -1 meaning the 100 MB default.
     */
    private static final String ANALYTICS_DS_STARTUP_CLIENT_HEAP_SIZE = "apigw.analytics.ds.client.http.response.size";
    /**
     * Property holding the lower-cased tenant id, read and written by the static tenant methods.
     */
    private static final String TENANT_NAME = "apigw.analytics.ds.tenantId";

    /**
     * Not injected. It starts false and changes only through its setter.
     */
    private boolean useAnalyticsDataStore;

    /**
     * The default of 10000 ms is applied by getRequestConfigBuilder to both the pool lease timeout
     * and the TCP connect timeout.
     */
    @Value("${"+ANALYTICS_DS_CONN_TIME_OUT_IN_MILLIS_PROP_NAME+":10000}")
    private int connectionTimeoutInMilliSeconds;

    /**
     * Only the literal "false" (ignoring case) turns verification off in
     * getHTTPAsyncClientBuilder. A blank value keeps the default verifier until
     * addSSLPropertiesToConfig fills it in.
     */
    @Value("${"+ANALYTICS_DS_ENABLE_HOST_NAME_VERIFICATION_PROP_NAME+":}")
    private String enableHostNameVerification;

    @Value("${"+ANALYTICS_DS_CONN_KEEP_ALIVE_PROP_NAME+":false}")
    private Boolean enableKeepAlive;

    /**
     * When true, setProxyConfiguration routes traffic through the aliased proxy or the system
     * default proxy.
     */
    @Value("${"+ANALYTICS_DS_OUTBOUND_PROXY_ENABLED_PROP_NAME+":false}")
    private Boolean enableOutBoundProxy;

    /**
     * Read with Boolean.parseBoolean, so only "true" (ignoring case) selects https. Blank or any
     * other text means http, and blank also lets addSSLPropertiesToConfig take the value from
     * Search Guard properties.
     */
    @Value("${"+ANALYTICS_DS_HTTPS_ENABLED_PROP_NAME+":}")
    private String enableSSL;

    @Value("${"+ANALYTICS_DS_CONFIG_LOCATION_PROP_NAME+":}")
    private String analyticsDataStoreConfigFileLocation;

    /**
     * Raw configured value. It holds a plain password, the secret-store placeholder key, or ""
     * once storeInPassman has moved a plain value into the secret store.
     */
    @Value("${"+ANALYTICS_DS_BASIC_AUTH_PASSWORD_PROP_NAME+":}")
    private String analyticsDataStorePassword;

    /**
     * Cache of the resolved password. Null means it has not been resolved yet, or resolution
     * produced null, and in that case the next getter call tries again.
     */
    private String analyticsDataStorePasswordInternal;

    @Value("${"+ANALYTICS_DS_BASIC_AUTH_USER_NAME_PROP_NAME+":}")
    private String analyticsDataStoreUserName;

    /**
     * Comma-separated "host:port" entries. "changeOnInstall" and "changeit" are treated the same
     * as blank by getHosts and addHostsToConfig.
     */
    @Value("${"+ANALYTICS_DS_HOSTS_PROP_NAME+":}")
    private String hosts;

    /**
     * Optional. When it is absent, getOutboundProxySettings returns null and the proxy falls back
     * to the system default.
     */
    @Autowired(required = false)
    @Qualifier("isOutboundProxySettingsManager")
    private ISOutboundProxySettingsManager isOutboundProxySettingsManager;

    /**
     * Returned unconditionally by the key-selection callback in getSSLContext, whatever aliases
     * the handshake offers.
     */
    @Value("${"+ANALYTICS_DS_HTTPS_KEYSTORE_ALIAS_PROP_NAME+":}")
    private String keyStoreAliasName;

    @Value("${"+ANALYTICS_DS_HTTPS_KEYSTORE_PATH_PROP_NAME+":}")
    private String keyStoreFilePath;

    @Value("${"+ANALYTICS_DS_HTTPS_KEYSTORE_PASSWORD_PROP_NAME+":}")
    private String keyStorePassword;

    /**
     * Cache for the resolved key store password, filled by getKeyStorePassword.
     */
    private String keyStorePasswordInternal;

    @Value("${"+ANALYTICS_DS_STARTUP_WAIT_IN_SECONDS_PROP_NAME+":40}")
    private long maxESWaitAtStartUpInSeconds;

    /**
     * Pool-wide connection limit (default 50), applied next to the per-route limit (default 15) in
     * getHTTPAsyncClientBuilder.
     */
    @Value("${"+ANALYTICS_DS_MAX_PERSISTENT_CONN_PROP_NAME+":50}")
    private int maxNumOfPersistentConnection;

    @Value("${"+ANALYTICS_DS_MAX_PERSISTENT_CONN_PER_ROUTE_PROP_NAME+":15}")
    private int maxNumOfPersistentConnectionPerRoute;

    @Value("${"+ANALYTICS_DS_MAX_RETRY_TIME_OUT_PROP_NAME+":100000}")
    private int maxRetryTimeOut;

    @Value("${"+ANALYTICS_DS_OUTBOUND_PROXY_ALIAS_NAME_PROP_NAME+":}")
    private String outboundProxyAliasName;

    /**
     * Secret store used to store and fetch the three passwords and the outbound proxy password.
     */
    @Autowired(required = false)
    @Qualifier("passman")
    private IPasswordManager passwordManager;

    /**
     * Socket read timeout handed to the request config, 30000 ms by default.
     */
    @Value("${"+ANALYTICS_DS_READ_TIME_OUT_IN_MILLIS_PROP_NAME+":30000}")
    private int readTimeOutInMilliSeconds;

    @Value("${"+ANALYTICS_DS_SNIFF_ENABLED_PROP_NAME+":}")
    private String sniffEnabled;

    /**
     * Interval between sniff rounds, given to the Sniffer built in addSniffer.
     */
    @Value("${"+ANALYTICS_DS_SNIFF_TIME_INTERVAL_IN_MILLIS_PROP_NAME+":60000}")
    private int sniffTimeIntervalInMilliSeconds;

    @Value("${"+ANALYTICS_DS_HTTPS_TRUSTSTORE_PATH_PROP_NAME+":}")
    private String trustStoreFilePath;

    @Value("${"+ANALYTICS_DS_HTTPS_TRUSTSTORE_PASSWORD_PROP_NAME+":}")
    private String trustStorePassword;

    /**
     * Cache for the resolved trust store password, filled by getTrustStorePassword.
     */
    private String trustStorePasswordInternal;

    /**
     * Raw megabyte value. Only getHeapSize turns it into the byte count that is actually used.
     */
    @Value("${"+ANALYTICS_DS_STARTUP_CLIENT_HEAP_SIZE+":-1}")
    private int heapSize;

    /**
     * Built lazily once and then shared. Later calls to setHeapSize do not resize an instance that
     * already exists.
     */
    private HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory heapBufferedResponseConsumerFactory;

    /**
     * Takes the tenant from the "tenantName" system property, defaulting to "default", and writes
     * it to the properties file only when the file has no real tenant yet. This has to run before
     * getTenantName, which throws when no tenant is stored.
     */
    public void init() throws ConfigurationException, IOException, URISyntaxException {
        String tenantName = System.getProperty("tenantName", "default");
        updateTenantName(tenantName);
    }

    /**
     * Sets the configured flag which indicates whether the system use analytics data store.
     *
     * @param useAnalyticsDataStore The flag indicating whether the system uses analytics data store
     */
    public void setUseAnalyticsDataStore(boolean useAnalyticsDataStore) {
        this.useAnalyticsDataStore = useAnalyticsDataStore;
    }

    /**
     * Sets the configured connection timeout in milliseconds.
     *
     * @param connectionTimeoutInMilliSeconds Connection time in millis
     */
    public void setConnectionTimeoutInMilliSeconds(int connectionTimeoutInMilliSeconds) {
        this.connectionTimeoutInMilliSeconds = connectionTimeoutInMilliSeconds;
    }

    /**
     * Sets the configured enabled keepAlive.
     *
     * @param enableKeepAlive true or false
     */
    public void setEnableKeepAlive(Boolean enableKeepAlive) {
        this.enableKeepAlive = enableKeepAlive;
    }

    /**
     * Sets the configured enableOutBoundProxy.
     *
     * @param enableOutBoundProxy true or false
     */
    public void setEnableOutBoundProxy(Boolean enableOutBoundProxy) {
        this.enableOutBoundProxy = enableOutBoundProxy;
    }

    /**
     * Sets the configured SSL enable.
     *
     * @param enableSSL "true" or "false"
     */
    public void setEnableSSL(String enableSSL) {
        this.enableSSL = enableSSL;
    }

    /**
     * Sets the configured hosts.
     *
     * @param hosts Hosts of the data store
     */
    public void setHosts(String hosts) {
        this.hosts = hosts;
    }

    /**
     * Sets the configured max waiting time for data store availability at startup in seconds.
     *
     * @param maxESWaitAtStartUpInSeconds Max waiting time in seconds
     */
    public void setMaxESWaitAtStartUpInSeconds(long maxESWaitAtStartUpInSeconds) {
        this.maxESWaitAtStartUpInSeconds = maxESWaitAtStartUpInSeconds;
    }

    /**
     * Sets the configured max no of persistent connections.
     *
     * @param maxNumOfPersistentConnection no of connections to data store
     */
    public void setMaxNumOfPersistentConnection(int maxNumOfPersistentConnection) {
        this.maxNumOfPersistentConnection = maxNumOfPersistentConnection;
    }

    /**
     * Sets the configured max no of persistent connections per route.
     *
     * @param maxNumOfPersistentConnectionPerRoute no of connections per route to data Store
     */
    public void setMaxNumOfPersistentConnectionPerRoute(int maxNumOfPersistentConnectionPerRoute) {
        this.maxNumOfPersistentConnectionPerRoute = maxNumOfPersistentConnectionPerRoute;
    }

    /**
     * Sets the configured max retry timeout.
     *
     * @param maxRetryTimeOut maximum retry time out
     */
    public void setMaxRetryTimeOut(int maxRetryTimeOut) {
        this.maxRetryTimeOut = maxRetryTimeOut;
    }

    /**
     * Sets the configured socket read time out.
     *
     * @param readTimeOutInMilliSeconds socket read time out in milliseconds
     */
    public void setReadTimeOutInMilliSeconds(int readTimeOutInMilliSeconds) {
        this.readTimeOutInMilliSeconds = readTimeOutInMilliSeconds;
    }

    /**
     * Sets the configured sniff mode.
     *
     * @param sniffEnabled "true" or "false"
     */
    public void setSniffEnabled(String sniffEnabled) {
        this.sniffEnabled = sniffEnabled;
    }

    /**
     * Sets the configured sniff interval.
     *
     * @param sniffTimeIntervalInMilliSeconds sniff interval in milliseconds
     */
    public void setSniffTimeIntervalInMilliSeconds(int sniffTimeIntervalInMilliSeconds) {
        this.sniffTimeIntervalInMilliSeconds = sniffTimeIntervalInMilliSeconds;
    }

    /**
     * Converts megabytes to bytes in long arithmetic so the product cannot overflow, then clamps
     * it to Integer.MAX_VALUE. For example, -1 or 5000 gives 100*1024*1024 = 104857600, and 200
     * gives 209715200. A value of 2048 gives 2147483648, which is clamped to 2147483647, so every
     * value from 2048 to 4095 ends up at that cap.
     */
    public int getHeapSize() {
        return (int) Math.min((long) (heapSize == -1 || heapSize > 4095 ? 100 : heapSize) * 1024 * 1024, Integer.MAX_VALUE);
    }

    public void setHeapSize(int heapSize) {
        this.heapSize = heapSize;
    }

    /**
     * Gets the configured flag to use analytics data store.
     *
     * @return The flag indicating the use of analytics data store.
     */
    public boolean isUseAnalyticsDataStore() {
        return useAnalyticsDataStore;
    }


    /**
     * Synchronized so that concurrent first callers share one factory. Its buffer limit is fixed
     * at the getHeapSize value seen on the first call.
     */
    public synchronized HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory getHeapBufferedResponseConsumerFactory() {
        if (heapBufferedResponseConsumerFactory == null) {
            heapBufferedResponseConsumerFactory = new HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory(getHeapSize());
        }
        return heapBufferedResponseConsumerFactory;
    }

    /**
     * Gets the connection time out in milliseconds
     *
     * @return connection time out in milliseconds
     */
    public int getConnectionTimeoutInMilliSeconds() {
        return connectionTimeoutInMilliSeconds;
    }

    /**
     * Gets the enable keep alive, true or false
     *
     * @return true or false
     */
    public Boolean getEnableKeepAlive() {
        return enableKeepAlive;
    }

    /**
     * Gets the enableOutBoundProxy true or false
     *
     * @return enableOutBoundProxy
     */
    public Boolean getEnableOutBoundProxy() {
        return enableOutBoundProxy;
    }


    /**
     * Gets the max waiting time  for data store availability at startup
     *
     * @return max waiting time  for data store availability at startup
     */
    public long getMaxESWaitAtStartUpInSeconds() {
        return maxESWaitAtStartUpInSeconds;
    }

    /**
     * THe max connections to data store
     *
     * @return max no of connections to data store
     */
    public int getMaxNumOfPersistentConnection() {
        return maxNumOfPersistentConnection;
    }

    /**
     * Gets the key store alias to use when elasticsearch is set up with ssl.
     *
     * @return key store alias
     */
    public String getKeyStoreAliasName() {
        return keyStoreAliasName;
    }

    /**
     * Gets the key store path to use when elasticsearch is set up with ssl.
     *
     * @return key store path
     */
    public String getKeyStoreFilePath() {
        return keyStoreFilePath;
    }

    /**
     * Gets the outbound proxy alias name
     *
     * @return outbound proxy alias name
     */
    public String getOutboundProxyAliasName() {
        return outboundProxyAliasName;
    }

    /**
     * Gets the trust store path to use when elasticsearch is set up with ssl.
     *
     * @return trust store path
     */
    public String getTrustStoreFilePath() {
        return trustStoreFilePath;
    }

    /**
     * Gets the max connections per route to data store
     *
     * @return max connections per route to data store
     */
    public int getMaxNumOfPersistentConnectionPerRoute() {
        return maxNumOfPersistentConnectionPerRoute;
    }

    /**
     * Gets the max retry time out
     *
     * @return max retry time out
     */
    public int getMaxRetryTimeOut() {
        return maxRetryTimeOut;
    }

    /**
     * Gets the socket read time out in milliseconds
     *
     * @return socket read time out in milliseconds
     */
    public int getReadTimeOutInMilliSeconds() {
        return readTimeOutInMilliSeconds;
    }


    /**
     * Gets the sniff enabled
     *
     * @return sniff enabled
     */
    public String getSniffEnabled() {
        return sniffEnabled;
    }

    /**
     * Gets the sniff interval in milliseconds
     *
     * @return sniff interval in milliseconds
     */
    public int getSniffTimeIntervalInMilliSeconds() {
        return sniffTimeIntervalInMilliSeconds;
    }

    /**
     * Get the password. On first call a configured plain text password is stored in the
     * secret store and the configured value is cleared; a configured secret store key
     * is resolved from the secret store.
     *
     * @return null if no password was configured, else the password.
     */
    public String getAnalyticsDataStorePassword() {
        // Returns the cached value once resolution has produced a non-null result. This matters
        // because storing a plain password blanks the raw field, so a second resolution would see
        // "" instead of the password.
        if (analyticsDataStorePasswordInternal != null)
            return analyticsDataStorePasswordInternal;

        LOGGER.trace("0300.8889", new Object[]{"Analytics Data Store password get is called"});
        // Passes its own setter so storeInPassman can blank the raw field after moving a plain
        // password into the secret store.
        analyticsDataStorePasswordInternal = storeInPassman(analyticsDataStorePassword,this::setAnalyticsDataStorePassword, ANALYTICS_DS_BASIC_AUTH_PASSWORD_PROP_KEY);
        return analyticsDataStorePasswordInternal;
    }

    public void setAnalyticsDataStorePassword(String analyticsDataStorePassword) {
        this.analyticsDataStorePassword = analyticsDataStorePassword;
    }

    /**
     * Gets the expected data store user name
     *
     * @return data store user name
     */
    public String getAnalyticsDataStoreUserName() {
        return analyticsDataStoreUserName;
    }

    public void setAnalyticsDataStoreUserName(String analyticsDataStoreUserName) {
        this.analyticsDataStoreUserName = analyticsDataStoreUserName;
    }

    /**
     * Same resolve-once pattern as getAnalyticsDataStorePassword, keyed by the key store
     * placeholder. getSSLContext calls it several times and depends on this cache to get the same
     * value each time.
     */
    public String getKeyStorePassword() {
        if (keyStorePasswordInternal != null)
            return keyStorePasswordInternal;

        LOGGER.trace("0300.8889", new Object[]{"Analytics Data Store Key store password get is called"});
        keyStorePasswordInternal = storeInPassman(keyStorePassword,this::setKeyStorePassword, ANALYTICS_DS_HTTPS_KEYSTORE_PASSWORD_PROP_KEY);
        return keyStorePasswordInternal;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    /**
     * Same resolve-once pattern, keyed by the trust store placeholder.
     */
    public String getTrustStorePassword() {

        if (trustStorePasswordInternal != null)
            return trustStorePasswordInternal;
        LOGGER.trace("0300.8889", new Object[]{"Analytics Data Store trust store password get is called"});
        trustStorePasswordInternal = storeInPassman(trustStorePassword,this::setTrustStorePassword, ANALYTICS_DS_HTTPS_TRUSTSTORE_PASSWORD_PROP_KEY);
        return trustStorePasswordInternal;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public void setEnableHostNameVerification(String enableHostNameVerification) {
        this.enableHostNameVerification = enableHostNameVerification;
    }

    public String getEnableHostNameVerification() {
        return enableHostNameVerification;
    }

    /**
     * Handles three cases. Null returns null and nothing is cached. A value equal to passmanKey is
     * fetched from the password manager, and any failure returns null. Any other value, including
     * "", is stored under passmanKey and returned unchanged. For example, "s3cr3t" is stored, the
     * raw field becomes "", and "s3cr3t" is returned for the caller to cache.
     */
    private String storeInPassman(String secret, Consumer<String> setter, String passmanKey) {
        if (secret == null) {
            LOGGER.debug("0300.8889", new Object[]{"Secret is null. It is not provided hence nothing to store in secret store"});
            return secret;
        }
        else if (passmanKey.equals(secret)) {
            LOGGER.trace("0300.8889", new Object[]{"Retrieving from secret store"});
            try {
                String retrievedPassword = passwordManager.retrievePassword(passmanKey);
                LOGGER.trace("0300.8889", new Object[]{"Retrieved es Secret "});
                return retrievedPassword;
            } catch (Exception e) {
                LOGGER.error("0300.8889", new Object[]{"Not able to retrieve elasticsearch Secret. - " + e.getMessage()}, e);
                return null;
            }
        } else {
            LOGGER.debug("0300.8889", new Object[]{"Secret is provided. Storing it in secret store"});
            try {
                boolean b = passwordManager.storePasswordInternal(passmanKey, secret);
                LOGGER.trace("0300.8889", new Object[]{"Stored es secret in  secret store"});
                // Runs only when storePasswordInternal returns without throwing, even if it
                // returns false. If it throws, the raw field keeps the plain value and the plain
                // value is still returned.
                setter.accept("");
                if (!b) {
                    LOGGER.warn("0300.8889", new Object[]{"Elasticsearch secret is not successfully stored in secret store"});
                }
            } catch (Exception e) {
                LOGGER.error("0300.8889", new Object[]{"Error while storing es secret to secret store. - " + e.getMessage()}, e);
            }
            return secret;
        }
    }

    public IPasswordManager getPasswordManager() {
        return passwordManager;
    }

    public void setPasswordManager(IPasswordManager passwordManager) {
        this.passwordManager = passwordManager;
    }

    /**
     * Add sniff capabilities
     *
     *  @param  restClient  data store client
     *  @return             Sniffer
     */
    public Sniffer addSniffer(RestClient restClient) {
        // Returns null unless sniffEnabled parses as true, so callers must allow for a missing
        // sniffer.
        if(!Boolean.parseBoolean(sniffEnabled))
            return null;

        // Node discovery uses a 5-second request timeout and the same scheme as the client, for
        // example "https" upper-cased to the HTTPS enum constant.
        NodesSniffer hostsSniffer = new ElasticsearchNodesSniffer(
                restClient,
                TimeUnit.SECONDS.toMillis(5),
                ElasticsearchNodesSniffer.Scheme.valueOf(getHTTPScheme().toUpperCase())
        );

        return Sniffer.builder(restClient).setSniffIntervalMillis(sniffTimeIntervalInMilliSeconds).setNodesSniffer(hostsSniffer).build();
    }

    /**
     * Writes nothing when canCopyProperties rejects the current hosts value. Otherwise it fills
     * unset hosts from clusterNodes and saves the file. SSL and sniff defaults are copied only
     * when properties is non-null and non-empty, so a null or empty source also leaves
     * sniffEnabled unset.
     */
    public void copyProperties(List<String> clusterNodes, Properties properties) throws IOException, ConfigurationException, URISyntaxException {
        if (!canCopyProperties(hosts)) {
            LOG_RES.logger().info("0300.8888", new Object[]{"Properties loaded from analyticsds.properties"});
            return;
        }

        PropertiesConfiguration configuration = getConfiguration();

        addHostsToConfig(clusterNodes, configuration);

        if (properties != null && properties.size() > 0)
            addSSLPropertiesToConfig(properties, configuration);

        saveConfiguration(getAnalyticsDataStoreConfigPathname(), configuration);
    }

    /**
     * Each getter call runs storeInPassman first, which moves any plain password into the secret
     * store. Only then is the file value replaced by the placeholder key, so that on the next
     * start the configured value equals the key and is fetched from the secret store. A password
     * that resolves to null or "" leaves its file entry as it was.
     */
    public void hideSecrets() throws IOException, ConfigurationException, URISyntaxException {
        PropertiesConfiguration configuration = getConfiguration();
        if (CollectionUtils.neitherNullNorEmpty(getAnalyticsDataStorePassword()))
            configuration.setProperty(ANALYTICS_DS_BASIC_AUTH_PASSWORD_PROP_NAME, ANALYTICS_DS_BASIC_AUTH_PASSWORD_PROP_KEY);

        if (CollectionUtils.neitherNullNorEmpty(getKeyStorePassword()))
            configuration.setProperty(ANALYTICS_DS_HTTPS_KEYSTORE_PASSWORD_PROP_NAME, ANALYTICS_DS_HTTPS_KEYSTORE_PASSWORD_PROP_KEY);

        if (CollectionUtils.neitherNullNorEmpty(getTrustStorePassword()))
            configuration.setProperty(ANALYTICS_DS_HTTPS_TRUSTSTORE_PASSWORD_PROP_NAME, ANALYTICS_DS_HTTPS_TRUSTSTORE_PASSWORD_PROP_KEY);
        saveConfiguration(getAnalyticsDataStoreConfigPathname(), configuration);
    }

    /**
     * Uses getRequestConfigBuilder as the callback, which applies this configuration's timeouts.
     */
    public RestClient createClient() {
        return createClient(this::getRequestConfigBuilder);
    }

    /**
     * Each host entry is split on ':', so "es1:9200" becomes HttpHost("es1", 9200, scheme). An
     * entry without a port makes the second nextToken throw, and a non-numeric port makes parseInt
     * throw. The HTTP client itself is configured later, through getHTTPAsyncClientBuilder, when
     * build runs.
     */
    public RestClient createClient(RestClientBuilder.RequestConfigCallback requestConfigCallback) {
        LOG_RES.logger().info("0300.8887", new Object[]{"creating rest client"});
        List<String> hostsList = getHosts();

        List<HttpHost> httpHostList = new ArrayList<>();
        for (String nodeString : hostsList) {
            StringTokenizer st = new StringTokenizer(nodeString, ":");
            httpHostList.add(new HttpHost(st.nextToken(), Integer.parseInt(st.nextToken()), getHTTPScheme()));
        }

        RestClientBuilder restClientBuilder = RestClient.builder(httpHostList.toArray(new HttpHost[httpHostList.size()]))
                .setHttpClientConfigCallback(this::getHTTPAsyncClientBuilder).setRequestConfigCallback(requestConfigCallback);


        LOG_RES.logger().info("0300.8887", new Object[]{"Rest Client Created"});
        return restClientBuilder.build();
    }

    /**
     * Returns false only when the stored hosts value is exactly "changeOnInstall" or "changeit",
     * compared case-sensitively unlike getHosts, or when loading fails. A missing file loads as an
     * empty configuration, the hosts property is null, and the method returns true.
     */
    public boolean isAlreadyConfigured() {
        try {
            final PropertiesConfiguration configuration = getConfiguration();
            return !"changeOnInstall".equals(configuration.getProperty(ANALYTICS_DS_HOSTS_PROP_NAME)) &&
                    !"changeit".equals(configuration.getProperty(ANALYTICS_DS_HOSTS_PROP_NAME));
        } catch (FileNotFoundException | ConfigurationException | URISyntaxException | MalformedURLException | UnsupportedEncodingException e) {
            LOG_RES.logger().error("0300.9999", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Prints every password field as '****' so the output does not expose secrets.
     */
    @Override
    public String toString() {
        return "AnalyticsDataStoreConfiguration{" +
                "useAnalyticsDataStore=" + useAnalyticsDataStore +
                ", connectionTimeoutInMilliSeconds=" + connectionTimeoutInMilliSeconds +
                ", enableHostNameVerification='" + enableHostNameVerification + '\'' +
                ", enableKeepAlive=" + enableKeepAlive +
                ", enableOutBoundProxy=" + enableOutBoundProxy +
                ", enableSSL='" + enableSSL + '\'' +
                ", analyticsDataStoreConfigFileLocation='" + analyticsDataStoreConfigFileLocation + '\'' +
                ", analyticsDataStorePassword='****'" +
                ", analyticsDataStorePasswordInternal='****'" +
                ", analyticsDataStoreUserName='" + analyticsDataStoreUserName + '\'' +
                ", hosts='" + hosts + '\'' +
                ", isOutboundProxySettingsManager=" + isOutboundProxySettingsManager +
                ", keyStoreAliasName='" + keyStoreAliasName + '\'' +
                ", keyStoreFilePath='" + keyStoreFilePath + '\'' +
                ", keyStorePassword='****'" +
                ", keyStorePasswordInternal='****'" +
                ", maxESWaitAtStartUpInSeconds=" + maxESWaitAtStartUpInSeconds +
                ", maxNumOfPersistentConnection=" + maxNumOfPersistentConnection +
                ", maxNumOfPersistentConnectionPerRoute=" + maxNumOfPersistentConnectionPerRoute +
                ", maxRetryTimeOut=" + maxRetryTimeOut +
                ", outboundProxyAliasName='" + outboundProxyAliasName + '\'' +
                ", passwordManager=" + passwordManager +
                ", readTimeOutInMilliSeconds=" + readTimeOutInMilliSeconds +
                ", sniffEnabled='" + sniffEnabled + '\'' +
                ", sniffTimeIntervalInMilliSeconds=" + sniffTimeIntervalInMilliSeconds +
                ", trustStoreFilePath='" + trustStoreFilePath + '\'' +
                ", trustStorePassword='****'" +
                ", trustStorePasswordInternal='****'" +
                ", heapSize=" + heapSize +
                ", heapBufferedResponseConsumerFactory=" + heapBufferedResponseConsumerFactory +
                '}';
    }

    /**
     * Only overwrites hosts that are blank or a placeholder (ignoring case). It updates both the
     * file configuration and the field, so a later createClient sees the new list. For example,
     * ["a:9200","b:9200"] becomes "a:9200,b:9200", and an empty list writes "".
     */
    private void addHostsToConfig(List<String> clusterNodes, PropertiesConfiguration configuration) {
        final String listOfHosts = StringUtils.join(clusterNodes, ",");
        if (CollectionUtils.eitherNullOrEmpty(hosts) ||
                "changeOnInstall".equalsIgnoreCase(hosts) ||
                "changeit".equalsIgnoreCase(hosts)) {
            configuration.setProperty(ANALYTICS_DS_HOSTS_PROP_NAME, listOfHosts);
            hosts = listOfHosts;
        }
    }

    /**
     * Takes values from Search Guard transport properties, and only for settings that are still
     * blank here. The https flag defaults to "false". Store paths, passwords and alias are copied
     * only when SSL ends up enabled, and each is written to the file only when the source has it.
     * Passwords are written as plain values, and hideSecrets is what later swaps them for
     * placeholder keys.
     */
    private void addSSLPropertiesToConfig(Properties properties, PropertiesConfiguration configuration) {
        String sslEnabled = properties.getProperty("searchguard.ssl.transport.enabled", "false");
        if (CollectionUtils.eitherNullOrEmpty(enableSSL)) {
            enableSSL = sslEnabled;
            configuration.setProperty(ANALYTICS_DS_HTTPS_ENABLED_PROP_NAME, enableSSL);
        }

        if (Boolean.parseBoolean(enableSSL)) {
            if (CollectionUtils.eitherNullOrEmpty(keyStoreFilePath)) {
                keyStoreFilePath = properties.getProperty("searchguard.ssl.transport.keystore_filepath");
                if (keyStoreFilePath != null)
                    configuration.setProperty(ANALYTICS_DS_HTTPS_KEYSTORE_PATH_PROP_NAME, keyStoreFilePath);
            }

            if (CollectionUtils.eitherNullOrEmpty(trustStoreFilePath)) {
                trustStoreFilePath = properties.getProperty("searchguard.ssl.transport.truststore_filepath");
                if (trustStoreFilePath != null)
                    configuration.setProperty(ANALYTICS_DS_HTTPS_TRUSTSTORE_PATH_PROP_NAME, trustStoreFilePath);
            }

            if (CollectionUtils.eitherNullOrEmpty(keyStorePassword)) {
                keyStorePassword = properties.getProperty("searchguard.ssl.transport.keystore_password");
                if (keyStorePassword != null)
                    configuration.setProperty(ANALYTICS_DS_HTTPS_KEYSTORE_PASSWORD_PROP_NAME, keyStorePassword);
            }

            if (CollectionUtils.eitherNullOrEmpty(trustStorePassword)) {
                trustStorePassword = properties.getProperty("searchguard.ssl.transport.truststore_password");
                if (trustStorePassword != null)
                    configuration.setProperty(ANALYTICS_DS_HTTPS_TRUSTSTORE_PASSWORD_PROP_NAME, trustStorePassword);
            }

            if (CollectionUtils.eitherNullOrEmpty(keyStoreAliasName)) {
                keyStoreAliasName = properties.getProperty("searchguard.ssl.transport.keystore_alias");
                if (keyStoreAliasName != null)
                    configuration.setProperty(ANALYTICS_DS_HTTPS_KEYSTORE_ALIAS_PROP_NAME, keyStoreAliasName);
            }

            // Unlike the store settings, hostname verification is always written once filled,
            // defaulting to "false", which disables verification in getHTTPAsyncClientBuilder.
            if (CollectionUtils.eitherNullOrEmpty(enableHostNameVerification)) {
                enableHostNameVerification = properties.getProperty("searchguard.ssl.transport.enforce_hostname_verification", "false");
                configuration.setProperty(ANALYTICS_DS_ENABLE_HOST_NAME_VERIFICATION_PROP_NAME, enableHostNameVerification);
            }
        }

        // Filled whether or not SSL is on, defaulting to "true", so sniffing is enabled unless the
        // source says otherwise.
        if (CollectionUtils.eitherNullOrEmpty(sniffEnabled)) {
            sniffEnabled = properties.getProperty("client.transport.sniff", "true");
            configuration.setProperty(ANALYTICS_DS_SNIFF_ENABLED_PROP_NAME, sniffEnabled);
        }
    }

    /**
     * Reloads the file on every call with no caching. It loads through a
     * PropertiesConfigurationLayout so that comments and ordering survive saveConfiguration. A
     * missing file only logs a warning and returns an empty configuration, so a later save writes
     * just the properties that were set.
     */
    private static PropertiesConfiguration getConfiguration() throws FileNotFoundException, ConfigurationException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {
        File f = new File(getAnalyticsDataStoreConfigPathname());
        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout(config);

        if (!f.exists()) {
            LOG_RES.logger().warn("0300.8887", new Object[]{"Analytics Data Store Configuration file - " + f.getAbsolutePath() + " is not found."});
        } else {
            loadLayout(layout, f, LOG_RES.logger());
        }
        config.setLayout(layout);
        return config;
    }

    /**
     * Uses only the path part of the apigateway.home.uri system property. For example,
     * "file:/opt/gw" resolves to /opt/gw/config/resources/elasticsearch/analyticsds.properties,
     * and the default "." resolves relative to the working directory. A value that is not a valid
     * URI throws URISyntaxException.
     */
    private static String getAnalyticsDataStoreConfigPathname() throws URISyntaxException, MalformedURLException {
        String apiGatewayHome = System.getProperty("apigateway.home.uri", ".");
        URI uri = new URI(apiGatewayHome);
        File f = new File(uri.getPath(), "config" + File.separator + STARTUP_CONFIG_ANALYTICS_DS);
        return f.getAbsolutePath();
    }

    /**
     * Configures the HTTP client through the callback given to RestClientBuilder. The order
     * matters: the hostname verifier is chosen first because the SSL strategy needs it, and the
     * credentials provider is created before proxy setup because proxy credentials are added to
     * the same object. A failure creating the IO reactor is only logged.
     */
    private HttpAsyncClientBuilder getHTTPAsyncClientBuilder(HttpAsyncClientBuilder httpClientBuilder) {
        DefaultConnectingIOReactor ioReactor = null;
        try {
            ioReactor = new DefaultConnectingIOReactor(null, new GatewayDataStoreConfiguration.ElasticSearchThreadFactory("APIGW Analytics DS REST Client Thread"));
        } catch (IOReactorException e) {
            LOG_RES.logger().error("0300.9999", e);
        }

        //set ssl hostname verification
        HostnameVerifier hostnameVerifier;
        // Only the literal "false" (ignoring case) disables checks. Blank, "true" or any other
        // text keeps DefaultHostnameVerifier.
        if ("false".equalsIgnoreCase(enableHostNameVerification)) {
            hostnameVerifier = new NoopHostnameVerifier();
        } else {
            hostnameVerifier = new DefaultHostnameVerifier();
        }

        httpClientBuilder.setSSLHostnameVerifier(hostnameVerifier);

        PoolingNHttpClientConnectionManager asyncConnectionManager;
        SSLContext sslContext = null;
        // With SSL on, the registry maps "http" to plain sessions and "https" to the SSL strategy
        // built from the same context and verifier given to the builder. A failure building the
        // context is only logged.
        if (Boolean.parseBoolean(enableSSL)) {
            try {
                sslContext = getSSLContext();
            } catch (Exception e) {
                LOG_RES.logger().error("0300.9999", e);
            }

            //set ssl context to the builder.
            httpClientBuilder.setSSLContext(sslContext);

            SchemeIOSessionStrategy sslStrategy = getSSLStrategy(sslContext, hostnameVerifier);
            asyncConnectionManager = new PoolingNHttpClientConnectionManager(ioReactor,
                    RegistryBuilder.<SchemeIOSessionStrategy>create().register("http", NoopIOSessionStrategy.INSTANCE).register("https", sslStrategy).build());
        } else {
            // Without SSL the pool uses its default scheme registry.
            asyncConnectionManager = new PoolingNHttpClientConnectionManager(ioReactor);
        }
        //set connection manager
        asyncConnectionManager.setDefaultMaxPerRoute(maxNumOfPersistentConnectionPerRoute);
        asyncConnectionManager.setMaxTotal(maxNumOfPersistentConnection);
        httpClientBuilder.setConnectionManager(asyncConnectionManager);

        //set connReuseStrat
        httpClientBuilder.setConnectionReuseStrategy(DefaultConnectionReuseStrategy.INSTANCE);

        //set keep alive strategy
        httpClientBuilder.setKeepAliveStrategy(DefaultConnectionKeepAliveStrategy.INSTANCE);

        //set CredentialsProvider
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // Credentials are attached only when both username and password are non-empty, and
        // AuthScope.ANY applies them to every host and port.
        UsernamePasswordCredentials usernamePasswordCredentials = getUserNamePasswordCredential();
        if (usernamePasswordCredentials != null) {
            credentialsProvider.setCredentials(AuthScope.ANY, usernamePasswordCredentials);
            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);

        }

        // Receives the same credentials provider so proxy credentials land next to the data store
        // credentials.
        HttpAsyncClientBuilder httpAsyncClientBuilder = setProxyConfiguration(httpClientBuilder, credentialsProvider);

        return httpAsyncClientBuilder;
    }

    /**
     * Used for both HttpHost creation and the sniffer scheme, so the two always agree.
     */
    public String getHTTPScheme() {
        return  Boolean.parseBoolean(enableSSL) ? "https" : "http";
    }

    /**
     * Blank or placeholder hosts (ignoring case) give an empty list. Otherwise the string is split
     * on commas with no trimming, so "a:1,b:2" becomes ["a:1","b:2"] and "a:1, b:2" keeps the
     * leading space in " b". The result is a fixed-size list.
     */
    public List<String> getHosts() {
        if (!CollectionUtils.neitherNullNorEmpty(hosts) ||
                "changeOnInstall".equalsIgnoreCase(hosts) ||
                "changeit".equalsIgnoreCase(hosts)) {
            return Collections.emptyList();
        }

        return Arrays.asList(hosts.split(","));
    }

    /**
     * Returns null when no settings manager is wired in, when listing proxies throws or returns
     * nothing, or when no alias matches outboundProxyAliasName (ignoring case, first match wins).
     * The proxy password is then read from the secret store under "OutboundProxyPassword" plus the
     * alias and set on the returned object. Without a password manager, or when retrieval fails,
     * the settings come back without that password being set.
     */
    private OutboundProxySettings getOutboundProxySettings() {
        if (isOutboundProxySettingsManager == null) {
            LOGGER.warnString("Not able to connect IS to retrieve outbound proxy settings.");
            return null;
        }

        List<OutboundProxySettings> allProxies;
        try {
            allProxies = isOutboundProxySettingsManager.getAllProxies();
        } catch (Exception e) {
            LOG_RES.logger().warnString("Outbound Proxy alias -" + outboundProxyAliasName + " is configured but no outbound alias is configured in IS server. Hence not adding outbound proxy.");
            return null;
        }
        if (CollectionUtils.eitherNullOrEmpty(allProxies)) {
            LOG_RES.logger().warnString("Outbound Proxy alias -" + outboundProxyAliasName + " is configured but no outbound alias is configured in IS server. Hence not adding outbound proxy.");
            return null;
        }

        OutboundProxySettings outboundProxySettings = allProxies.stream().filter(proxy -> proxy.getProxyAlias().equalsIgnoreCase(outboundProxyAliasName)).findFirst().orElse(null);

        if (outboundProxySettings == null) {
            return null;
        }

        String passKey = "OutboundProxyPassword" + outboundProxyAliasName;
        try {
            if(passwordManager == null) {
                LOGGER.warnString("Password Manager is not available to retrieve password");
                return outboundProxySettings;
            }
            String retrievePassword = passwordManager.retrievePassword(passKey);
            outboundProxySettings.setPassword(retrievePassword);
        } catch (Exception e) {
            LOG_RES.logger().error("0300.9999", e);
        }
        return outboundProxySettings;
    }

    /**
     * The connection timeout serves both as the wait for a pooled connection and as the connect
     * timeout, and the read timeout becomes the socket timeout.
     */
    private RequestConfig.Builder getRequestConfigBuilder(RequestConfig.Builder requestConfigBuilder) {
        return requestConfigBuilder.setConnectionRequestTimeout(connectionTimeoutInMilliSeconds)
                .setConnectTimeout(connectionTimeoutInMilliSeconds)
                .setSocketTimeout(readTimeOutInMilliSeconds);
    }

    /**
     * Both stores are read as JKS. Each is loaded only when both its path and resolved password
     * are non-empty, and a missing or unreadable file throws to the caller, which logs it. The key
     * store password is used both to open the store and to unlock its keys. The loaded trust store
     * is used with no extra trust strategy.
     */
    private SSLContext getSSLContext() throws Exception {

        KeyStore trustStore = KeyStore.getInstance("jks");
        KeyStore keyStore = KeyStore.getInstance("jks");
        boolean canAddKeystore = false;
        boolean canAddTrustStore = false;
        if (CollectionUtils.neitherNullNorEmpty(getKeyStorePassword()) && CollectionUtils.neitherNullNorEmpty(keyStoreFilePath)) {
            try (InputStream keystoreInputStream = Files.newInputStream(new File(keyStoreFilePath).toPath())) {
                keyStore.load(keystoreInputStream, getKeyStorePassword().toCharArray());
                canAddKeystore = true;
            }
        }

        if (CollectionUtils.neitherNullNorEmpty(trustStoreFilePath) && CollectionUtils.neitherNullNorEmpty(getTrustStorePassword())) {
            try (InputStream trustStoreInputStream = Files.newInputStream(new File(trustStoreFilePath).toPath())) {
                trustStore.load(trustStoreInputStream, getTrustStorePassword().toCharArray());
                canAddTrustStore  = true;
            }
        }

        SSLContextBuilder sslContextBuilder = SSLContexts.custom();
        // The key-selection callback ignores the offered aliases and always returns
        // keyStoreAliasName.
        if (canAddKeystore)
            sslContextBuilder.loadKeyMaterial(keyStore, getKeyStorePassword().toCharArray(), (aliases, socket) -> keyStoreAliasName);

        if(canAddTrustStore) {
            sslContextBuilder.loadTrustMaterial(trustStore, null);
        }

        return sslContextBuilder.build();
    }

    /**
     * Returns null unless both username and password are non-empty. The password getter is called
     * twice here, and its cache makes both calls return the same value.
     */
    public UsernamePasswordCredentials getUserNamePasswordCredential() {
        if (CollectionUtils.neitherNullNorEmpty(getAnalyticsDataStoreUserName()) && CollectionUtils.neitherNullNorEmpty(getAnalyticsDataStorePassword())) {
            return new UsernamePasswordCredentials(getAnalyticsDataStoreUserName(), getAnalyticsDataStorePassword());
        }

        return null;
    }

    /**
     * Leaves the file alone when it already holds a non-empty tenant other than the literal "{0}".
     * Otherwise it lower-cases the given name and saves it, so "Default" is stored as "default".
     * init always passes a non-null name.
     */
    public static void updateTenantName(String tenantName) throws IOException, ConfigurationException, URISyntaxException {
        PropertiesConfiguration configuration = getConfiguration();
        String existingTenantName = configuration.getString(TENANT_NAME);
        if (CollectionUtils.neitherNullNorEmpty(existingTenantName) && !"{0}".equalsIgnoreCase(existingTenantName)) {
            LOG_RES.logger().debugString(() -> "Tenant Name already updated in analyticsds.properties. Tenant Name - " +existingTenantName);
            return;
        }

        tenantName = tenantName.toLowerCase();
        LOG_RES.logger().debug("0300.8887", new Object[]{"Tenant Name not available updating it to instance Name- " + tenantName});
        configuration.setProperty(TENANT_NAME, tenantName);
        saveConfiguration(getAnalyticsDataStoreConfigPathname(), configuration);
        LOG_RES.logger().info("0300.8889", new Object[]{"Tenant successfully updated in config property. Tenant name - " + tenantName});
    }

    /**
     * Reads the tenant from the file on every call and lower-cases it. An absent, empty or "{0}"
     * value throws IllegalArgumentException.
     */
    public static String getTenantName() throws FileNotFoundException, MalformedURLException, UnsupportedEncodingException, ConfigurationException, URISyntaxException {
        PropertiesConfiguration configuration = getConfiguration();
        String tenantName = configuration.getString(TENANT_NAME);
        if (!CollectionUtils.eitherNullOrEmpty(tenantName) && !"{0}".equalsIgnoreCase(tenantName)) {
            return tenantName.toLowerCase();
        }

        throw new IllegalArgumentException("Tenant Name not available");
    }

    /**
     * Does nothing unless the outbound proxy is enabled. With no alias, or an alias that resolves
     * to no settings, it routes through the JVM default ProxySelector. With settings found, it
     * fixes a single proxy host, port and lower-cased protocol ("HTTP" becomes "http"), and adds
     * proxy credentials scoped to that host and port when both username and password are present.
     */
    private HttpAsyncClientBuilder setProxyConfiguration(HttpAsyncClientBuilder builder, CredentialsProvider credentialsProvider) {
        if (enableOutBoundProxy) {
            String aliasName = outboundProxyAliasName;
            if (CollectionUtils.eitherNullOrEmpty(aliasName)) {
                LOG_RES.logger().warnString("Outbound proxy is enabled but outbound proxy alias name is not specified. Connecting data store with system default outbound proxy.");
                builder.setRoutePlanner(new SystemDefaultRoutePlanner(null, ProxySelector.getDefault()));
                return builder;
            }

            try {
                OutboundProxySettings outboundProxySettings = getOutboundProxySettings();
                if (outboundProxySettings != null) {
                    String outboundProxySettingsHost = outboundProxySettings.getHost();
                    String outboundProxySettingsPort = outboundProxySettings.getPort();
                    String outboundProxySettingsProtocol = outboundProxySettings.getProtocol();
                    HttpRoutePlanner routePlanner = new DefaultProxyRoutePlanner(new HttpHost(outboundProxySettingsHost, Integer.parseInt(outboundProxySettingsPort), outboundProxySettingsProtocol.toLowerCase()));
                    builder.setRoutePlanner(routePlanner);
                    String outboundProxySettingsUsername = outboundProxySettings.getUsername();
                    String outboundProxySettingsPassword = outboundProxySettings.getPassword();
                    if (CollectionUtils.neitherNullNorEmpty(outboundProxySettingsUsername) && CollectionUtils.neitherNullNorEmpty(outboundProxySettingsPassword)) {
                        credentialsProvider.setCredentials(new AuthScope(outboundProxySettingsHost, Integer.parseInt(outboundProxySettingsPort)), new UsernamePasswordCredentials(outboundProxySettingsUsername, outboundProxySettingsPassword));
                    }
                    return builder;
                }

                LOG_RES.logger().warnString("Outbound proxy alias - " + outboundProxyAliasName + " is not available. Please check the alias name. Connecting data store with system default outbound proxy");
                builder.setRoutePlanner(new SystemDefaultRoutePlanner(null, ProxySelector.getDefault()));
                return builder;

            } catch (Exception e) {
                LOG_RES.logger().error("0300.9999", e);
            }
        }

        return builder;
    }
}
