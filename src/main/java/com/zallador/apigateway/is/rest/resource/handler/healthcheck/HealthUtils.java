/*
 * Gathers the lookups that the health checks share: listener ports, Elasticsearch hosts and health
 * data, the web UI port, the Kibana URL, stored passwords and the startup state. Most of these are
 * read from beans in the BeanConfigUtil registry at the moment of each call. The configuration
 * manager is the exception: it is fetched once, when the class is initialized, so the bean
 * registry must be ready before anything here is used. The remaining helpers only parse or build
 * small strings (port suffixes, Basic credentials, integers) and touch no shared state.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.datastore.ElasticSearchConfiguration;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.core.datastore.repo.GatewayAPIRepository;
import com.zallador.apigateway.core.init.DelayedRefresher;
import com.zallador.apigateway.is.ui.SameHostPortRegistry;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.IPasswordManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HealthUtils {
    private static final String CONF_PROP_KEY_PROTOCOL = "protocol";
    private static final String CONF_PROP_KEY_ENABLED = "enabled";
    private static final String CONF_PROP_KEY_SUSPENDED = "suspended";
    private static final String CONF_PROP_KEY_PRIMARY = "primary";
    private static final String CONF_PROP_KEY_PORT = "port";

    private static final String UI_DEFAULT_PORT = "9072";

    private static final String KIBANA_CONFIG_KEY = "dashboard";
    private static final String KIBANA_DASHBOARD_KEY = "dashboardInstance";
    private static final String KIBANA_DEFAULT_ENTRY = "http://localhost:9405";

    /**
     * Resolved once during class initialization and used by every configuration lookup below.
     */
    private static final IConfigurationManager configMgr = (IConfigurationManager) BeanConfigUtil.getInstance()
            .getBean("configManager");

    private HealthUtils() {
    }

    /**
     * Callers get an empty map when the configuration or its properties are missing, so they can
     * call get on the result without a null check.
     */
    public static Map<String, Object> getConfigurationProperties(String configId) {
        Map<String, Object> properties = null;
        Configuration conf = configMgr.getConfiguration(configId);
        if (conf != null) {
            properties = conf.getProperties();
        }
        return properties == null ? new HashMap<>() : properties;
    }

    public static int getISHttpPort() {
        return getISPort("HTTPListener@", "http");
    }

    public static int getISHttpsPort() {
        return getISPort("HTTPSListener@", "https");
    }

    /**
     * Example: two enabled http listeners, the first on port 5555 with no primary flag and the
     * second on 5556 with primary "true", give 5556. If neither is primary, the one that comes
     * later in getAll order wins.
     */
    private static int getISPort(String confPrefix, String protocol) {
        int resultingPort = 0;
        // take the primary enabled listener, otherwise the last enabled one. If none is
        // enabled, result is "0".
        for (Configuration conf : configMgr.getAll()) {
            if (conf.getConfigId() == null || !conf.getConfigId().startsWith(confPrefix)) {
                continue; // not a interesting config entry
            }
            Object portObj = getConfProperty(conf, CONF_PROP_KEY_PORT);
            // An entry whose port property is not an Integer is skipped, even if it is enabled.
            if (isPortEntry(conf, protocol) && portObj instanceof Integer) {
                resultingPort = (Integer) portObj;
                // Boolean.parseBoolean returns false for null and for anything but "true" in any
                // case, so only an explicit true ends the scan.
                boolean primaryValue = Boolean.parseBoolean((String) getConfProperty(conf, CONF_PROP_KEY_PRIMARY));
                if (primaryValue) {
                    break; // primary found => dont look for anything else
                }
            }
        }
        return resultingPort;
    }

    /**
     * Needs the protocol to match ignoring case, enabled to parse as true and suspended not to. A
     * missing enabled flag counts as disabled, and a missing suspended flag counts as not
     * suspended.
     */
    private static boolean isPortEntry(Configuration conf, String protocol) {
        String protocolValue = (String) getConfProperty(conf, CONF_PROP_KEY_PROTOCOL);
        boolean enabledValue = Boolean.parseBoolean((String) getConfProperty(conf, CONF_PROP_KEY_ENABLED));
        boolean suspendedValue = Boolean.parseBoolean((String) getConfProperty(conf, CONF_PROP_KEY_SUSPENDED));
        return protocol.equalsIgnoreCase(protocolValue) && enabledValue && !suspendedValue;
    }

    /**
     * Returns null when the configuration has no properties map; the parseBoolean and instanceof
     * checks above treat that as false.
     */
    private static Object getConfProperty(Configuration conf, String key) {
        if (conf.getProperties() != null) {
            return conf.getProperties().get(key);
        }
        return null;
    }

    /**
     * Looks up the repository bean on every call and reads the host list from the configuration of
     * its Elasticsearch client.
     */
    public static List<String> getESHosts() {
        GatewayAPIRepository repository = (GatewayAPIRepository) BeanConfigUtil.getInstance().getBean("apiRepository");
        ElasticsearchClientImpl client = (ElasticsearchClientImpl) repository.getEsClient();
        ElasticSearchConfiguration esConf = client.getEsConfiguration();
        return esConf.getHosts();
    }

    /**
     * Uses the same lookup as getESHosts; an IOException from the client's health request reaches
     * the caller.
     */
    public static Map<String, Object> getESHealth() throws IOException {
        GatewayAPIRepository repository = (GatewayAPIRepository) BeanConfigUtil.getInstance().getBean("apiRepository");
        ElasticsearchClientImpl client = (ElasticsearchClientImpl) repository.getEsClient();
        return client.getHealthData();
    }

    /**
     * Falls back to the default UI port both when the registry cannot be instantiated and when it
     * reports port 0.
     */
    public static String getWebUIPort() {
        int port = 0;
        try {
            final SameHostPortRegistry spr = SameHostPortRegistry.getInstance();
            port = spr.getWebHttpPort();
        } catch (InstantiationException e) {
            // returning default value => no op
        }
        return port == 0 ? UI_DEFAULT_PORT : String.valueOf(port);
    }

    /**
     * Removes every angle bracket from the configured dashboard instance, so "<h:1>" becomes
     * "h:1". A missing or empty entry yields the default Kibana entry.
     */
    public static String getKibanaUrl() {
        String host = "";
        String dashboardEntry = getDashBaordEntry();
        if (dashboardEntry != null) {
            host = dashboardEntry.replace("<", "").replace(">", "");
        }
        return host.isEmpty() ? KIBANA_DEFAULT_ENTRY : host;
    }

    private static String getDashBaordEntry() {
        Map<String, Object> properties = getConfigurationProperties(KIBANA_CONFIG_KEY);
        return (String) properties.get(KIBANA_DASHBOARD_KEY);
    }

    /**
     * Returns the text after the last colon: "es1:9200" gives "9200", and a trailing colon or no
     * colon at all gives "". The argument must not be null.
     */
    public static String getPortFromHostPort(String hostAndPort) {
        int off = hostAndPort.lastIndexOf(':');
        return (off >= 0) ? hostAndPort.substring(off + 1) : "";
    }

    /**
     * Joins user and password with a colon, Base64-encodes the UTF-8 bytes and prefixes "Basic ",
     * so "a" and "b" give "Basic YTpi".
     */
    public static String getBasicAuthenticationValue(String user, String password) {
        final Base64.Encoder encoder = Base64.getEncoder();
        final String credentials = user + ":" + password;
        return "Basic " + encoder.encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null, empty and non-numeric input all give 0, so a result of 0 also means "not parsable".
     */
    public static int getInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns null both when the password manager bean is absent and when retrieval throws, so a
     * failure looks the same as a missing password.
     */
    public static String getPasswordFromPassman(String passwordHandle) {
        String password = null;
        BeanConfigUtil beanHelper = BeanConfigUtil.getInstance();
        IPasswordManager passMan = (IPasswordManager) beanHelper.getBean("passman");
        if (passMan != null) {
            try {
                password = passMan.retrievePassword(passwordHandle);
            } catch (Exception e) {
                password = null;
            }
        }
        return password;
    }

    /**
     * Reports whether the delayed refresher bean has finished its refresh; RuntimeHealth uses this
     * as its startup signal.
     */
    public static boolean isStartupDone() {
        DelayedRefresher runtimeStartup = (DelayedRefresher) BeanConfigUtil.getInstance().getBean("delayedRefresher");
        return runtimeStartup.isRefreshDone();
    }
}
