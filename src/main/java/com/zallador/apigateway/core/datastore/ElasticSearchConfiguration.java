/*
 * Builds and configures the asynchronous Elasticsearch RestClient that serves as the gateway's
 * data store. Settings come from Spring-injected properties and from a config.properties file
 * under the gateway home. createClient turns the comma-separated hosts value into HttpHost entries
 * and installs getHTTPAsyncClientBuilder, which sets up the I/O reactor, connection pool, optional
 * SSL context, basic-auth credentials and optional outbound proxy route; getRequestConfigBuilder
 * supplies the timeouts. copyProperties, hideSecrets and updateTenantName load the same properties
 * file, fill in values and write it back through saveConfiguration. Passwords are resolved lazily
 * through storeInPassman, which either moves a plain secret into the password manager or fetches
 * it when the field holds a lookup key, and the result is cached in the matching *Internal field.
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

@Component(ElasticSearchConfiguration.BEAN_NAME)
public class ElasticSearchConfiguration extends GatewayDataStoreConfiguration {

    public static final String BEAN_NAME = "elasticSearchConfiguration";
    /**
     * Built statically from the ConfigProvider singleton so the static helpers getConfiguration,
     * updateTenantName and getTenantName can log without an instance.
     */
    public static final ILoggingResources LOG_RES =  ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ElasticSearchConfiguration.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    public static final ILogger LOGGER = LOG_RES.logger();

    private static final String AUTO_START_ES_PROP_NAME = "pg.gateway.elasticsearch.autostart";

    public static final String ES_BASIC_AUTH_PASSWORD_PROP_NAME = "pg.gateway.elasticsearch.http.password";
    /**
     * Each *_PROP_KEY constant is used both as the password-manager key and as the placeholder
     * value that hideSecrets writes into the properties file; when an injected password equals its
     * key, storeInPassman retrieves the secret instead of storing it.
     */
    public static final String ES_BASIC_AUTH_PASSWORD_PROP_KEY = "@secure.elasticsearch.http.password";
    public static final String ES_BASIC_AUTH_USER_NAME_PROP_NAME = "pg.gateway.elasticsearch.http.username";

    private static final String ES_CONFIG_LOCATION_PROP_NAME = "pg.gateway.elasticsearch.config.location";
    private static final String ES_CONN_KEEP_ALIVE_PROP_NAME = "pg.gateway.elasticsearch.http.keepAlive";
    private static final String ES_CONN_TIME_OUT_IN_MILLIS_PROP_NAME = "pg.gateway.elasticsearch.http.connectionTimeout";
    public static final String ES_ENABLE_HOST_NAME_VERIFICATION_PROP_NAME = "pg.gateway.elasticsearch.https.enforce.hostname.verification";
    public static final String ES_HOSTS_PROP_NAME = "pg.gateway.elasticsearch.hosts";
    public static final String ES_HTTPS_ENABLED_PROP_NAME = "pg.gateway.elasticsearch.https.enabled";
    private static final String ES_HTTPS_KEYSTORE_ALIAS_PROP_NAME = "pg.gateway.elasticsearch.https.keystore.alias";
    public static final String ES_HTTPS_KEYSTORE_PASSWORD_PROP_NAME = "pg.gateway.elasticsearch.https.keystore.password";
    public static final String ES_HTTPS_KEYSTORE_PASSWORD_PROP_KEY = "@secure.elasticsearch.http.keystore.password";
    private static final String ES_HTTPS_KEYSTORE_PATH_PROP_NAME = "pg.gateway.elasticsearch.https.keystore.filepath";
    public static final String ES_HTTPS_TRUSTSTORE_PASSWORD_PROP_NAME = "pg.gateway.elasticsearch.https.truststore.password";
    public static final String ES_HTTPS_TRUSTSTORE_PASSWORD_PROP_KEY = "@secure.elasticsearch.http.truststore.password";
    private static final String ES_HTTPS_TRUSTSTORE_PATH_PROP_NAME = "pg.gateway.elasticsearch.https.truststore.filepath";
    /**
     * Applied by getHTTPAsyncClientBuilder as the pool's default per-route limit, while the next
     * property caps the whole pool.
     */
    private static final String ES_MAX_PERSISTENT_CONN_PER_ROUTE_PROP_NAME = "pg.gateway.elasticsearch.http.keepAlive.maxConnectionsPerRoute";
    private static final String ES_MAX_PERSISTENT_CONN_PROP_NAME = "pg.gateway.elasticsearch.http.keepAlive.maxConnections";
    private static final String ES_MAX_RETRY_TIME_OUT_PROP_NAME = "pg.gateway.elasticsearch.http.maxRetryTimeout";
    private static final String ES_OUTBOUND_PROXY_ALIAS_NAME_PROP_NAME = "pg.gateway.elasticsearch.outbound.proxy.alias";
    private static final String ES_OUTBOUND_PROXY_ENABLED_PROP_NAME = "pg.gateway.elasticsearch.outbound.proxy.enabled";
    private static final String ES_READ_TIME_OUT_IN_MILLIS_PROP_NAME = "pg.gateway.elasticsearch.http.socketTimeout";
    private static final String ES_SNIFF_ENABLED_PROP_NAME = "pg.gateway.elasticsearch.sniff.enable";
    private static final String ES_SNIFF_TIME_INTERVAL_IN_MILLIS_PROP_NAME = "pg.gateway.elasticsearch.sniff.timeInterval";
    private static final String ES_STARTUP_WAIT_IN_SECONDS_PROP_NAME = "pg.gateway.elasticsearch.start.maxwait";
    /**
     * Read as a size in megabytes; getHeapSize converts it to the byte limit of the response
     * buffer.
     */
    private static final String ES_STARTUP_CLIENT_HEAP_SIZE = "pg.gateway.elasticsearch.client.http.response.size";
    /**
     * Not injected; the tenant id is read from and written to the properties file directly by the
     * static tenant methods.
     */
    private static final String TENANT_NAME = "pg.gateway.elasticsearch.tenantId";

    @Value("${" + AUTO_START_ES_PROP_NAME + ":false}")
    private boolean autStartES;

    @Value("${" + ES_CONN_TIME_OUT_IN_MILLIS_PROP_NAME + ":10000}")
    private int connectionTimeoutInMilliSeconds;

    /**
     * Kept as a String so that empty means not configured: addSSLPropertiesToConfig fills it only
     * when empty, and getHTTPAsyncClientBuilder turns verification off only for a case-insensitive
     * "false", so empty or any other value keeps the default verifier.
     */
    @Value("${" + ES_ENABLE_HOST_NAME_VERIFICATION_PROP_NAME + ":}")
    private String enableHostNameVerification;

    @Value("${" + ES_CONN_KEEP_ALIVE_PROP_NAME + ":false}")
    private Boolean enableKeepAlive;

    @Value("${" + ES_OUTBOUND_PROXY_ENABLED_PROP_NAME + ":false}")
    private Boolean enableOutBoundProxy;

    /**
     * Empty means unset. Boolean.parseBoolean treats anything but a case-insensitive "true" as
     * false, so an empty value selects the plain http scheme.
     */
    @Value("${" + ES_HTTPS_ENABLED_PROP_NAME + ":}")
    private String enableSSL;

    @Value("${" + ES_CONFIG_LOCATION_PROP_NAME + ":}")
    private String esConfigFileLocation;

    /**
     * Holds a plain secret, the ES_BASIC_AUTH_PASSWORD_PROP_KEY placeholder, or an empty string
     * once storeInPassman has moved the secret into the password manager.
     */
    @Value("${" + ES_BASIC_AUTH_PASSWORD_PROP_NAME + ":}")
    private String esPassword;

    /**
     * Cache of the resolved password. Once it is non-null, getEsPassword returns it without
     * consulting esPassword or the password manager again.
     */
    private String esPasswordInternal;

    @Value("${" + ES_BASIC_AUTH_USER_NAME_PROP_NAME + ":}")
    private String esUserName;

    @Value("${" + ES_HOSTS_PROP_NAME + ":}")
    private String hosts;

    /**
     * Optional bean; when it is absent, getOutboundProxySettings logs a warning and returns null,
     * and setProxyConfiguration falls back to the system default proxy.
     */
    @Autowired(required = false)
    @Qualifier("isOutboundProxySettingsManager")
    private ISOutboundProxySettingsManager isOutboundProxySettingsManager;

    @Value("${" + ES_HTTPS_KEYSTORE_ALIAS_PROP_NAME + ":}")
    private String keyStoreAliasName;

    @Value("${" + ES_HTTPS_KEYSTORE_PATH_PROP_NAME + ":}")
    private String keyStoreFilePath;

    @Value("${" + ES_HTTPS_KEYSTORE_PASSWORD_PROP_NAME + ":}")
    private String keyStorePassword;

    private String keyStorePasswordInternal;

    @Value("${" + ES_STARTUP_WAIT_IN_SECONDS_PROP_NAME + ":40}")
    private long maxESWaitAtStartUpInSeconds;

    /**
     * Total pool limit (default 50), applied together with the per-route limit (default 15) in
     * getHTTPAsyncClientBuilder.
     */
    @Value("${" + ES_MAX_PERSISTENT_CONN_PROP_NAME + ":50}")
    private int maxNumOfPersistentConnection;

    @Value("${" + ES_MAX_PERSISTENT_CONN_PER_ROUTE_PROP_NAME + ":15}")
    private int maxNumOfPersistentConnectionPerRoute;

    @Value("${" + ES_MAX_RETRY_TIME_OUT_PROP_NAME + ":100000}")
    private int maxRetryTimeOut;

    @Value("${" + ES_OUTBOUND_PROXY_ALIAS_NAME_PROP_NAME + ":}")
    private String outboundProxyAliasName;

    /**
     * Optional bean. storeInPassman calls it inside try blocks, so if it is absent the call fails
     * and is logged: retrieval then yields null, while storing yields the plain secret unchanged.
     */
    @Autowired(required = false)
    @Qualifier("passman")
    private IPasswordManager passwordManager;

    @Value("${" + ES_READ_TIME_OUT_IN_MILLIS_PROP_NAME + ":30000}")
    private int readTimeOutInMilliSeconds;

    /**
     * Empty means unset. addSniffer starts a sniffer only for a case-insensitive "true", and
     * addSSLPropertiesToConfig fills an empty value with a default of "true".
     */
    @Value("${" + ES_SNIFF_ENABLED_PROP_NAME + ":}")
    private String sniffEnabled;

    @Value("${" + ES_SNIFF_TIME_INTERVAL_IN_MILLIS_PROP_NAME + ":60000}")
    private int sniffTimeIntervalInMilliSeconds;

    @Value("${" + ES_HTTPS_TRUSTSTORE_PATH_PROP_NAME + ":}")
    private String trustStoreFilePath;

    @Value("${" + ES_HTTPS_TRUSTSTORE_PASSWORD_PROP_NAME + ":}")
    private String trustStorePassword;

    private String trustStorePasswordInternal;

    /**
     * Megabytes; the default of -1 makes getHeapSize fall back to 100 MB.
     */
    @Value("${" + ES_STARTUP_CLIENT_HEAP_SIZE + ":-1}")
    private int heapSize;

    /**
     * Created lazily by the synchronized getter and shared by every caller afterwards.
     */
    private HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory heapBufferedResponseConsumerFactory;


    /**
     * Reads the tenantName system property, defaulting to "default", and records it in the
     * properties file only when the file holds no tenant yet.
     */
    public void init() throws ConfigurationException, IOException, URISyntaxException {
        String tenantName = System.getProperty("tenantName", "default");
        updateTenantName(tenantName);
    }

    public void setAutStartES(boolean autStartES) {
        this.autStartES = autStartES;
    }

    public void setConnectionTimeoutInMilliSeconds(int connectionTimeoutInMilliSeconds) {
        this.connectionTimeoutInMilliSeconds = connectionTimeoutInMilliSeconds;
    }

    public void setEnableKeepAlive(Boolean enableKeepAlive) {
        this.enableKeepAlive = enableKeepAlive;
    }

    public void setEnableOutBoundProxy(Boolean enableOutBoundProxy) {
        this.enableOutBoundProxy = enableOutBoundProxy;
    }

    public void setEnableSSL(String enableSSL) {
        this.enableSSL = enableSSL;
    }

    public void setHosts(String hosts) {
        this.hosts = hosts;
    }

    public void setMaxESWaitAtStartUpInSeconds(long maxESWaitAtStartUpInSeconds) {
        this.maxESWaitAtStartUpInSeconds = maxESWaitAtStartUpInSeconds;
    }

    public void setMaxNumOfPersistentConnection(int maxNumOfPersistentConnection) {
        this.maxNumOfPersistentConnection = maxNumOfPersistentConnection;
    }

    public void setMaxNumOfPersistentConnectionPerRoute(int maxNumOfPersistentConnectionPerRoute) {
        this.maxNumOfPersistentConnectionPerRoute = maxNumOfPersistentConnectionPerRoute;
    }

    public void setMaxRetryTimeOut(int maxRetryTimeOut) {
        this.maxRetryTimeOut = maxRetryTimeOut;
    }

    public void setReadTimeOutInMilliSeconds(int readTimeOutInMilliSeconds) {
        this.readTimeOutInMilliSeconds = readTimeOutInMilliSeconds;
    }

    public void setSniffEnabled(String sniffEnabled) {
        this.sniffEnabled = sniffEnabled;
    }

    public void setSniffTimeIntervalInMilliSeconds(int sniffTimeIntervalInMilliSeconds) {
        this.sniffTimeIntervalInMilliSeconds = sniffTimeIntervalInMilliSeconds;
    }

    /**
     * Converts megabytes to bytes. A value of -1 or above 4095 becomes 100 MB, which is
     * 104,857,600 bytes. The multiply is done in long and capped at Integer.MAX_VALUE, so 2047
     * gives 2,146,435,072 bytes but 2048 to 4095 all give 2,147,483,647. Any other value,
     * including zero, is used as given.
     */
    public int getHeapSize() {
        int heapSizeMB = heapSize == -1 || heapSize > 4095 ? 100 : heapSize;
        return (int) Math.min((long) heapSizeMB * 1024 * 1024, Integer.MAX_VALUE);
    }

    public void setHeapSize(int heapSize) {
        this.heapSize = heapSize;
    }

    public boolean isAutStartES() {
        return autStartES;
    }

    /**
     * Synchronized so that concurrent first calls create only one factory. The byte limit is
     * captured on the first call, so a later setHeapSize does not change the cached factory.
     */
    public synchronized HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory getHeapBufferedResponseConsumerFactory() {
        if (heapBufferedResponseConsumerFactory == null) {
            heapBufferedResponseConsumerFactory = new HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory(getHeapSize());
        }
        return heapBufferedResponseConsumerFactory;
    }

    public int getConnectionTimeoutInMilliSeconds() {
        return connectionTimeoutInMilliSeconds;
    }

    public Boolean getEnableKeepAlive() {
        return enableKeepAlive;
    }

    public Boolean getEnableOutBoundProxy() {
        return enableOutBoundProxy;
    }

    public long getMaxESWaitAtStartUpInSeconds() {
        return maxESWaitAtStartUpInSeconds;
    }

    public int getMaxNumOfPersistentConnection() {
        return maxNumOfPersistentConnection;
    }

    public String getKeyStoreAliasName() {
        return keyStoreAliasName;
    }

    public String getKeyStoreFilePath() {
        return keyStoreFilePath;
    }

    public String getOutboundProxyAliasName() {
        return outboundProxyAliasName;
    }

    public String getTrustStoreFilePath() {
        return trustStoreFilePath;
    }

    public int getMaxNumOfPersistentConnectionPerRoute() {
        return maxNumOfPersistentConnectionPerRoute;
    }

    public int getMaxRetryTimeOut() {
        return maxRetryTimeOut;
    }

    public int getReadTimeOutInMilliSeconds() {
        return readTimeOutInMilliSeconds;
    }

    public String getSniffEnabled() {
        return sniffEnabled;
    }

    public int getSniffTimeIntervalInMilliSeconds() {
        return sniffTimeIntervalInMilliSeconds;
    }

    /**
     * A null result, meaning no secret or a failed retrieval, is not cached, so the next call
     * tries storeInPassman again. The setter reference lets storeInPassman blank the injected
     * field after storing.
     */
    public String getEsPassword() {
        if (esPasswordInternal != null) {
            return esPasswordInternal;
        }
        LOGGER.trace("0300.8889", new Object[]{"ES password get is called"});
        esPasswordInternal = storeInPassman(esPassword, this::setEsPassword, ES_BASIC_AUTH_PASSWORD_PROP_KEY);
        return esPasswordInternal;
    }

    public void setEsPassword(String esPassword) {
        this.esPassword = esPassword;
    }

    public String getEsUserName() {
        return esUserName;
    }

    public void setEsUserName(String esUserName) {
        this.esUserName = esUserName;
    }

    /**
     * Same lazy resolve-and-cache pattern as getEsPassword, under the keystore password key.
     */
    public String getKeyStorePassword() {
        if (keyStorePasswordInternal != null) {
            return keyStorePasswordInternal;
        }
        LOGGER.trace("0300.8889", new Object[]{"ES Key store password get is called"});
        keyStorePasswordInternal = storeInPassman(keyStorePassword, this::setKeyStorePassword, ES_HTTPS_KEYSTORE_PASSWORD_PROP_KEY);
        return keyStorePasswordInternal;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    /**
     * Same lazy resolve-and-cache pattern as getEsPassword, under the truststore password key.
     */
    public String getTrustStorePassword() {

        if (trustStorePasswordInternal != null) {
            return trustStorePasswordInternal;
        }
        LOGGER.trace("0300.8889", new Object[]{"ES trust store password get is called"});
        trustStorePasswordInternal = storeInPassman(trustStorePassword, this::setTrustStorePassword, ES_HTTPS_TRUSTSTORE_PASSWORD_PROP_KEY);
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
     * Chooses between three cases. A null secret returns null. A secret equal to passmanKey is
     * looked up, and any failure gives null. Any other value, including an empty string since it
     * is neither null nor the key, is stored under passmanKey, and the original plain value is
     * returned so the caller can cache it.
     */
    private String storeInPassman(String secret, Consumer<String> setter, String passmanKey) {
        if (secret == null) {
            LOGGER.debug("0300.8889", new Object[]{"Secret is null. It is not provided hence nothing to store in secret store"});
            return secret;
        }
        // Exact, case-sensitive comparison: only the literal key placeholder triggers retrieval.
        if (passmanKey.equals(secret)) {
            LOGGER.trace("0300.8889", new Object[]{"Retrieving from secret store"});
            try {
                String retrievedPassword = passwordManager.retrievePassword(passmanKey);
                LOGGER.trace("0300.8889" , new Object[]{"Retrieved es Secret "});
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
                // Blanks the injected field once storePasswordInternal returns, whatever boolean
                // it gives. If the store call throws, this line is skipped and the field keeps its
                // value.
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
     * Returns null unless sniffing is enabled. The nodes sniffer uses a 5,000 ms request timeout
     * (TimeUnit.SECONDS.toMillis(5)) and the same scheme as the client, upper-cased to match the
     * Scheme enum constants. For example, "https" becomes Scheme.HTTPS. The sniff interval
     * defaults to 60,000 ms.
     */
    public Sniffer addSniffer(RestClient restClient) {
        if (!Boolean.parseBoolean(sniffEnabled)) {
            return null;
        }
        NodesSniffer hostsSniffer = new ElasticsearchNodesSniffer(restClient, TimeUnit.SECONDS.toMillis(5),
                ElasticsearchNodesSniffer.Scheme.valueOf(getHTTPScheme().toUpperCase()));
        return Sniffer.builder(restClient)
                .setSniffIntervalMillis(sniffTimeIntervalInMilliSeconds)
                .setNodesSniffer(hostsSniffer)
                .build();
    }

    /**
     * Returns early when canCopyProperties rejects the current hosts value. Otherwise it loads the
     * file, sets hosts only if they are unset or a placeholder, copies SSL and sniff settings only
     * when a non-empty Properties is given, and saves to the same path it read from. Values
     * already present in fields win over the supplied properties.
     */
    public void copyProperties(List<String> clusterNodes, Properties properties) throws IOException, ConfigurationException, URISyntaxException {
        if (!canCopyProperties(this.hosts)) {
            LOG_RES.logger().info("0300.8888", new Object[]{"Properties loaded from config.properties"});
            return;
        }
        PropertiesConfiguration configuration = getConfiguration();
        addHostsToConfig(clusterNodes, configuration);
        if (properties != null && properties.size() > 0) {
            addSSLPropertiesToConfig(properties, configuration);
        }
        saveConfiguration(getESConfigPathname(), configuration);
    }

    /**
     * Calling the password getters first runs storeInPassman, so plain secrets are moved into the
     * password manager before the file is rewritten. Only passwords that resolve to a non-empty
     * value get their property replaced with the key placeholder. On the next startup the
     * placeholder is injected, and the getter then retrieves the secret instead of storing it.
     */
    public void hideSecrets() throws IOException, ConfigurationException, URISyntaxException {
        PropertiesConfiguration configuration = getConfiguration();
        if (CollectionUtils.neitherNullNorEmpty(getEsPassword())) {
            configuration.setProperty(ES_BASIC_AUTH_PASSWORD_PROP_NAME, ES_BASIC_AUTH_PASSWORD_PROP_KEY);
        }
        if (CollectionUtils.neitherNullNorEmpty(getKeyStorePassword())) {
            configuration.setProperty(ES_HTTPS_KEYSTORE_PASSWORD_PROP_NAME, ES_HTTPS_KEYSTORE_PASSWORD_PROP_KEY);
        }
        if (CollectionUtils.neitherNullNorEmpty(getTrustStorePassword())) {
            configuration.setProperty(ES_HTTPS_TRUSTSTORE_PASSWORD_PROP_NAME, ES_HTTPS_TRUSTSTORE_PASSWORD_PROP_KEY);
        }
        saveConfiguration(getESConfigPathname(), configuration);
    }

    /**
     * Uses getRequestConfigBuilder, so connect, connection-request and socket timeouts come from
     * this object's fields.
     */
    public RestClient createClient() {
        return createClient(this::getRequestConfigBuilder);
    }

    /**
     * Each host entry must be "name:port". For example, "es1:9200,es2:9201" yields two HttpHost
     * objects using getHTTPScheme. An entry without a port makes nextToken throw
     * NoSuchElementException, and a non-numeric port throws NumberFormatException. Entries are not
     * trimmed, so surrounding spaces stay in the host name.
     */
    public RestClient createClient(RestClientBuilder.RequestConfigCallback requestConfigCallback) {
        LOG_RES.logger().info("0300.8887", new Object[]{"creating rest client"});
        List<String> hostsList = getHosts();
        List<HttpHost> httpHostList = new ArrayList<>();
        for (String nodeString : hostsList) {
            StringTokenizer st = new StringTokenizer(nodeString, ":");
            httpHostList.add(
                    new HttpHost(st.nextToken(), Integer.parseInt(st.nextToken()), getHTTPScheme()));
        }
        // The client-config callback runs during build(), so the reactor, pool, SSL and proxy
        // setup in getHTTPAsyncClientBuilder happen once per client built.
        RestClientBuilder restClientBuilder =
                RestClient.builder(httpHostList.toArray(new HttpHost[httpHostList.size()]))
                        .setHttpClientConfigCallback(this::getHTTPAsyncClientBuilder)
                        .setRequestConfigCallback(requestConfigCallback);
        LOG_RES.logger().info("0300.8887", new Object[]{"Rest Client Created"});
        return restClientBuilder.build();
    }

    /**
     * Reads the hosts property from the file and returns true unless it exactly matches one of the
     * two placeholders; unlike getHosts, this comparison is case-sensitive. A missing file yields
     * an empty configuration, so the property is null and the result is true. Only the listed
     * exceptions are caught, each giving false.
     */
    public boolean isAlreadyConfigured() {
        try {
            PropertiesConfiguration configuration = getConfiguration();
            return !"changeOnInstall".equals(configuration.getProperty(ES_HOSTS_PROP_NAME)) && !"changeit".equals(configuration.getProperty(ES_HOSTS_PROP_NAME));
        } catch (FileNotFoundException | ConfigurationException | URISyntaxException | MalformedURLException
                | UnsupportedEncodingException e) {
            LOG_RES.logger().error("0300.9999", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Password fields, the password manager and the heap size are not included.
     */
    @Override
    public String toString() {
        return "ElasticSearchConfiguration{" + "autStartES=" + autStartES +
                ", connectionTimeoutInMilliSeconds=" + connectionTimeoutInMilliSeconds +
                ", enableHostNameVerification='" + enableHostNameVerification + '\'' +
                ", enableKeepAlive=" + enableKeepAlive +
                ", enableOutBoundProxy=" + enableOutBoundProxy +
                ", enableSSL='" + enableSSL + '\'' +
                ", esConfigFileLocation='" + esConfigFileLocation + '\'' +
                ", esUserName='" + esUserName + '\'' +
                ", hosts='" + hosts + '\'' +
                ", isOutboundProxySettingsManager=" + isOutboundProxySettingsManager +
                ", keyStoreAliasName='" + keyStoreAliasName + '\'' +
                ", keyStoreFilePath='" + keyStoreFilePath + '\'' +
                ", maxESWaitAtStartUpInSeconds=" + maxESWaitAtStartUpInSeconds +
                ", maxNumOfPersistentConnection=" + maxNumOfPersistentConnection +
                ", maxNumOfPersistentConnectionPerRoute=" + maxNumOfPersistentConnectionPerRoute +
                ", maxRetryTimeOut=" + maxRetryTimeOut +
                ", readTimeOutInMilliSeconds=" + readTimeOutInMilliSeconds +
                ", sniffEnabled='" + sniffEnabled + '\'' +
                ", sniffTimeIntervalInMilliSeconds=" + sniffTimeIntervalInMilliSeconds +
                ", trustStoreFilePath='" + trustStoreFilePath + '\'' +
                '}';
    }

    /**
     * Replaces hosts only when they are empty or a placeholder (case-insensitive). The field is
     * updated along with the configuration so that getHosts sees the new value at once. For
     * example, ["a:9200","b:9200"] becomes "a:9200,b:9200".
     */
    private void addHostsToConfig(List<String> clusterNodes, PropertiesConfiguration configuration) {
        String listOfHosts = StringUtils.join(clusterNodes, ",");
        if (CollectionUtils.eitherNullOrEmpty(hosts) || "changeOnInstall".equalsIgnoreCase(hosts) || "changeit".equalsIgnoreCase(hosts)) {
            configuration.setProperty(ES_HOSTS_PROP_NAME, listOfHosts);
            hosts = listOfHosts;
        }
    }

    /**
     * Each target field is filled only while it is empty, and every value taken is written both to
     * the field and to the configuration. The SSL flag defaults to "false" when the source
     * property is missing. Store paths, passwords, alias and hostname verification are copied only
     * when SSL ends up enabled, while the sniff setting is copied either way.
     */
    private void addSSLPropertiesToConfig(Properties properties, PropertiesConfiguration configuration) {
        String sslEnabled = properties.getProperty("searchguard.ssl.transport.enabled", "false");
        if (CollectionUtils.eitherNullOrEmpty(enableSSL)) {
            enableSSL = sslEnabled;
            configuration.setProperty(ES_HTTPS_ENABLED_PROP_NAME, enableSSL);
        }
        if (Boolean.parseBoolean(enableSSL)) {
            if (CollectionUtils.eitherNullOrEmpty(keyStoreFilePath)) {
                keyStoreFilePath = properties.getProperty("searchguard.ssl.transport.keystore_filepath");
                // A missing source property leaves the field null and writes nothing to the file;
                // the same holds for the other store settings below.
                if (keyStoreFilePath != null) {
                    configuration.setProperty(ES_HTTPS_KEYSTORE_PATH_PROP_NAME, keyStoreFilePath);
                }
            }
            if (CollectionUtils.eitherNullOrEmpty(trustStoreFilePath)) {
                trustStoreFilePath = properties.getProperty("searchguard.ssl.transport.truststore_filepath");
                if (trustStoreFilePath != null) {
                    configuration.setProperty(ES_HTTPS_TRUSTSTORE_PATH_PROP_NAME, trustStoreFilePath);
                }
            }
            if (CollectionUtils.eitherNullOrEmpty(keyStorePassword)) {
                keyStorePassword = properties.getProperty("searchguard.ssl.transport.keystore_password");
                if (keyStorePassword != null) {
                    // Written as given. hideSecrets is the method that later replaces it with the
                    // key placeholder.
                    configuration.setProperty(ES_HTTPS_KEYSTORE_PASSWORD_PROP_NAME, keyStorePassword);
                }
            }
            if (CollectionUtils.eitherNullOrEmpty(trustStorePassword)) {
                trustStorePassword = properties.getProperty("searchguard.ssl.transport.truststore_password");
                if (trustStorePassword != null) {
                    configuration.setProperty(ES_HTTPS_TRUSTSTORE_PASSWORD_PROP_NAME, trustStorePassword);
                }
            }
            if (CollectionUtils.eitherNullOrEmpty(keyStoreAliasName)) {
                keyStoreAliasName = properties.getProperty("searchguard.ssl.transport.keystore_alias");
                if (keyStoreAliasName != null) {
                    configuration.setProperty(ES_HTTPS_KEYSTORE_ALIAS_PROP_NAME, keyStoreAliasName);
                }
            }
            if (CollectionUtils.eitherNullOrEmpty(enableHostNameVerification)) {
                // Defaults to "false" when the source property is absent, which turns hostname
                // verification off in getHTTPAsyncClientBuilder.
                enableHostNameVerification = properties.getProperty("searchguard.ssl.transport.enforce_hostname_verification", "false");
                configuration.setProperty(ES_ENABLE_HOST_NAME_VERIFICATION_PROP_NAME, enableHostNameVerification);
            }
        }
        if (CollectionUtils.eitherNullOrEmpty(sniffEnabled)) {
            sniffEnabled = properties.getProperty("client.transport.sniff", "true");
            configuration.setProperty(ES_SNIFF_ENABLED_PROP_NAME, sniffEnabled);
        }
    }

    /**
     * A missing file is logged as a warning and yields an empty configuration rather than an
     * exception, so callers can still set properties and save. The layout is attached to the
     * configuration so that comments and ordering kept by loadLayout are preserved when the file
     * is saved.
     */
    private static PropertiesConfiguration getConfiguration() throws FileNotFoundException,
            ConfigurationException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {
        File f = new File(getESConfigPathname());
        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout(config);
        if (!f.exists()) {
            LOG_RES.logger().warn("0300.8887", new Object[]{"Elastic Search Configuration file - " + f.getAbsolutePath() + " is not found."});
        } else {
            loadLayout(layout, f, LOG_RES.logger());
        }
        config.setLayout(layout);
        return config;
    }

    /**
     * Takes the apigateway.home.uri system property (default "."), parses it as a URI and uses its
     * path. For example, "file:/gw" gives /gw/config/resources/elasticsearch/config.properties,
     * while "." resolves against the working directory. A malformed value throws
     * URISyntaxException.
     */
    private static String getESConfigPathname() throws URISyntaxException, MalformedURLException {
        String apiGatewayHome = System.getProperty("apigateway.home.uri", ".");
        URI uri = new URI(apiGatewayHome);
        File f = new File(uri.getPath(), "config" + File.separator + "resources/elasticsearch/config.properties");
        return f.getAbsolutePath();
    }

    private HttpAsyncClientBuilder getHTTPAsyncClientBuilder(HttpAsyncClientBuilder httpClientBuilder) {
        DefaultConnectingIOReactor ioReactor = null;
        try {
            // If reactor creation fails, the error is logged and ioReactor stays null, and it is
            // still passed to the connection manager below.
            ioReactor = new DefaultConnectingIOReactor(null,
                    new ElasticSearchThreadFactory("APIGW ES REST Client Thread"));
        } catch (IOReactorException e) {
            LOG_RES.logger().error("0300.9999", e);
        }
        HostnameVerifier hostnameVerifier;
        // Only a case-insensitive "false" disables verification; empty, null or any other text
        // keeps DefaultHostnameVerifier.
        if ("false".equalsIgnoreCase(enableHostNameVerification)) {
            hostnameVerifier = NoopHostnameVerifier.INSTANCE;
        } else {
            hostnameVerifier = new DefaultHostnameVerifier();
        }
        httpClientBuilder.setSSLHostnameVerifier(hostnameVerifier);
        SSLContext sslContext = null;
        PoolingNHttpClientConnectionManager asyncConnectionManager;
        // With SSL on, the registry maps both http and https so the pool can serve either scheme,
        // using the same verifier as the builder. Without SSL, the manager's own default registry
        // is used. A failure to build the SSL context aborts client creation with
        // IllegalStateException.
        if (Boolean.parseBoolean(enableSSL)) {
            try {
                sslContext = getSSLContext();
            } catch (Exception e) {
                LOG_RES.logger().error("0300.9999", e);
                throw new IllegalStateException("Unable to create SSL context for data store connection", e);
            }
            httpClientBuilder.setSSLContext(sslContext);
            SchemeIOSessionStrategy sslStrategy = getSSLStrategy(sslContext, hostnameVerifier);
            asyncConnectionManager = new PoolingNHttpClientConnectionManager(ioReactor,
                    RegistryBuilder.<SchemeIOSessionStrategy>create()
                            .register("http", NoopIOSessionStrategy.INSTANCE)
                            .register("https", sslStrategy)
                            .build());
        } else {
            asyncConnectionManager = new PoolingNHttpClientConnectionManager(ioReactor);
        }

        // Limits are set after choosing the manager so they apply to both the SSL and the plain
        // variant.
        asyncConnectionManager.setDefaultMaxPerRoute(maxNumOfPersistentConnectionPerRoute);
        asyncConnectionManager.setMaxTotal(maxNumOfPersistentConnection);
        httpClientBuilder.setConnectionManager(asyncConnectionManager);
        httpClientBuilder.setConnectionReuseStrategy(DefaultConnectionReuseStrategy.INSTANCE);
        httpClientBuilder.setKeepAliveStrategy(DefaultConnectionKeepAliveStrategy.INSTANCE);
        // The provider is passed on to setProxyConfiguration, which may add proxy credentials to
        // it; it is registered on the builder only when basic-auth credentials exist.
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        UsernamePasswordCredentials usernamePasswordCredentials = getUserNamePasswordCredential();
        if (usernamePasswordCredentials != null) {
            // ANY_HOST with port -1 makes the basic-auth credentials apply to every host and port.
            credentialsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, -1), usernamePasswordCredentials);
            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }
        return setProxyConfiguration(httpClientBuilder, credentialsProvider);
    }

    /**
     * Shared by createClient and addSniffer so cluster nodes and sniffed nodes use the same
     * scheme.
     */
    public String getHTTPScheme() {
        return Boolean.parseBoolean(enableSSL) ? "https" : "http";
    }

    /**
     * Unset values and the two placeholders (compared case-insensitively) give an empty list.
     * Otherwise the value is split on commas without trimming, and createClient parses each piece.
     */
    public List<String> getHosts() {
        if (CollectionUtils.neitherNullNorEmpty(hosts) && !"changeOnInstall".equalsIgnoreCase(hosts) && !"changeit".equalsIgnoreCase(hosts)) {
            return Arrays.asList(hosts.split(","));
        }
        return Collections.emptyList();
    }

    /**
     * Returns null when the manager bean is missing, the lookup throws, no proxies exist, or no
     * alias matches outboundProxyAliasName case-insensitively. The proxy password is then fetched
     * under "OutboundProxyPassword" followed by the alias. A missing password manager or a failed
     * fetch still returns the settings, with the password left as it was.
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
            LOG_RES.logger().warnString("Outbound Proxy alias -" + outboundProxyAliasName + " is configured but no outbound alias " +
                    "is configured in IS server. Hence not adding outbound proxy.");
            return null;
        }
        if (CollectionUtils.eitherNullOrEmpty(allProxies)) {
            LOG_RES.logger().warnString("Outbound Proxy alias -" + outboundProxyAliasName + " is configured but no outbound alias " +
                    "is configured in IS server. Hence not adding outbound proxy.");
            return null;
        }
        OutboundProxySettings outboundProxySettings = allProxies.stream().filter(proxy -> proxy.getProxyAlias().equalsIgnoreCase(outboundProxyAliasName)).findFirst().orElse(null);
        if (outboundProxySettings == null) {
            return null;
        }
        String passKey = "OutboundProxyPassword" + outboundProxyAliasName;
        try {
            if (passwordManager == null) {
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
     * The connection-request and connect timeouts both use connectionTimeoutInMilliSeconds
     * (default 10,000 ms), and the socket timeout uses readTimeOutInMilliSeconds (default 30,000
     * ms).
     */
    private RequestConfig.Builder getRequestConfigBuilder(RequestConfig.Builder requestConfigBuilder) {
        requestConfigBuilder.setConnectionRequestTimeout(this.connectionTimeoutInMilliSeconds);
        requestConfigBuilder.setConnectTimeout(connectionTimeoutInMilliSeconds);
        requestConfigBuilder.setSocketTimeout(this.readTimeOutInMilliSeconds);
        return requestConfigBuilder;
    }

    /**
     * Both stores are JKS. Each is loaded only when both its path and its password are non-empty,
     * and an unreadable file or wrong password throws to the caller. If neither is loaded, the
     * builder is built without any key or trust material.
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
                canAddTrustStore = true;
            }
        }
        SSLContextBuilder sslContextBuilder = SSLContexts.custom();
        if (canAddKeystore) {
            // The alias strategy ignores the offered aliases and always returns keyStoreAliasName,
            // so that alias must exist in the keystore for client-certificate authentication.
            sslContextBuilder.loadKeyMaterial(keyStore,
                    getKeyStorePassword().toCharArray(),
                    (aliases, socket) -> {
                        return keyStoreAliasName;
                    });
        }
        if (canAddTrustStore) {
            // A null trust strategy adds no extra acceptance rule: server certificates must chain
            // to the truststore.
            sslContextBuilder.loadTrustMaterial(trustStore, null);
        }
        return sslContextBuilder.build();
    }

    /**
     * Returns null unless both user name and password are non-empty. The repeated getEsPassword
     * call is served from the cache after the first non-null result.
     */
    public UsernamePasswordCredentials getUserNamePasswordCredential() {
        if (CollectionUtils.neitherNullNorEmpty(getEsUserName()) && CollectionUtils.neitherNullNorEmpty(getEsPassword())) {
            return new UsernamePasswordCredentials(getEsUserName(), getEsPassword());
        }
        return null;
    }

    /**
     * Static and file-based, so it can run before any instance is configured. It skips the update
     * when the file already holds a non-empty tenant other than the "{0}" placeholder. Otherwise
     * it writes the lower-cased name, so "Prod" is stored as "prod". A null tenantName fails at
     * toLowerCase.
     */
    public static void updateTenantName(String tenantName) throws IOException, ConfigurationException, URISyntaxException {
        PropertiesConfiguration configuration = getConfiguration();
        String existingTenantName = configuration.getString(TENANT_NAME);
        if (CollectionUtils.neitherNullNorEmpty(existingTenantName) && !"{0}".equalsIgnoreCase(existingTenantName)) {
            LOG_RES.logger().debugString(() -> "Tenant Name already updated in config.properties. Tenant Name - " + existingTenantName);
            return;
        }
        tenantName = tenantName.toLowerCase();
        LOG_RES.logger().debug("0300.8887", new Object[]{"Tenant Name not available updating it to instance Name- " + tenantName});
        configuration.setProperty(TENANT_NAME, tenantName);
        saveConfiguration(getESConfigPathname(), configuration);
        LOG_RES.logger().info("0300.8889", new Object[]{"Tenant successfully updated in config property. Tenant name - " + tenantName});
    }

    /**
     * Treats an empty value and the "{0}" placeholder as absent and throws
     * IllegalArgumentException; otherwise it returns the value lower-cased.
     */
    public static String getTenantName() throws FileNotFoundException, MalformedURLException, UnsupportedEncodingException, ConfigurationException, URISyntaxException {
        PropertiesConfiguration configuration = getConfiguration();
        String tenantName = configuration.getString(TENANT_NAME);
        if (CollectionUtils.eitherNullOrEmpty(tenantName) || "{0}".equalsIgnoreCase(tenantName)) {
            throw new IllegalArgumentException("Tenant Name not available");
        }
        return tenantName.toLowerCase();
    }

    /**
     * Unboxes enableOutBoundProxy, so it must not be null. There are four outcomes: with no alias,
     * routing uses the system default ProxySelector; with a resolved alias, a fixed proxy route is
     * set along with optional credentials; with an unresolved alias, routing falls back to the
     * system default; and any exception is logged and the builder is returned with no route
     * planner set here.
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
                    // The port comes as a String and is parsed, and the protocol is lower-cased,
                    // so "HTTP" becomes "http". A non-numeric port or a null protocol throws and
                    // is caught below.
                    HttpRoutePlanner routePlanner = new DefaultProxyRoutePlanner(new HttpHost(outboundProxySettingsHost,
                            Integer.parseInt(outboundProxySettingsPort), outboundProxySettingsProtocol.toLowerCase()));
                    builder.setRoutePlanner(routePlanner);
                    String outboundProxySettingsUsername = outboundProxySettings.getUsername();
                    String outboundProxySettingsPassword = outboundProxySettings.getPassword();
                    if (CollectionUtils.neitherNullNorEmpty(outboundProxySettingsUsername) && CollectionUtils.neitherNullNorEmpty(outboundProxySettingsPassword)) {
                        // Scoped to the proxy's own host and port, so these credentials are
                        // offered only to the proxy and not to the cluster nodes.
                        credentialsProvider.setCredentials(new AuthScope(outboundProxySettingsHost, Integer.parseInt(outboundProxySettingsPort)),
                                new UsernamePasswordCredentials(outboundProxySettingsUsername, outboundProxySettingsPassword));
                    }
                    return builder;
                }
                LOG_RES.logger().warnString("Outbound proxy alias - " + outboundProxyAliasName + " is not available. Please check the alias name. " +
                        "Connecting data store with system default outbound proxy");
                builder.setRoutePlanner(new SystemDefaultRoutePlanner(null, ProxySelector.getDefault()));
                return builder;
            } catch (Exception e) {
                LOG_RES.logger().error("0300.9999", e);
                return builder;
            }
        } else {
            return builder;
        }
    }

}
