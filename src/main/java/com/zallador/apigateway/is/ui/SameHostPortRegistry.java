/*
 * Singleton that reads ports and schemes for this host from local configuration files when the
 * class loads. Web connector ports come from the first matching property file under the OSGi
 * install area, the default listener from server.cnf under the profile home, and Elasticsearch
 * values from elasticsearch.yml under the install root. Each value not found stays at its default,
 * -1 for ports. Any failure while loading is kept and rethrown by every getInstance call, so
 * callers never receive the instance after a failed load.
 */
package com.zallador.apigateway.is.ui;

import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.apigateway.is.rest.resource.handler.login.LoginResourceHandler;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.yaml.snakeyaml.Yaml;

public final class SameHostPortRegistry implements IPortRegistry {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(LoginResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();

    private static final String SEARCH_GUARD_SSL_FOLDER = "plugins/search-guard-7";
    private static final String SEARCHGUARD_SSL_HTTP_ENABLED = "searchguard.ssl.http.enabled";
    private static final String HTTPS_PROTOCOL = "https";
    private static final String HTTP_PROTOCOL = "http";
    private static final String ENABLED_PROP = "enabled";
    private static final String PORT_PROP = "port";
    private static final String IS_CONFIG = "server.cnf";
    /**
     * Both prefixes serve twice: to find the connector file in the web config folder and, in
     * parsePropertyFile, to decide which port field a file fills.
     */
    private static final String WEB_HTTP_PROPS_PREFIX = "com.zallador.catalina.connector.http.pid-";
    private static final String WEB_HTTPS_PROPS_PREFIX = "com.zallador.catalina.connector.https.pid-";
    public static final String IS_PROFILE_HOME_PROP = "watt.server.homeDir";
    public static final String IS_OSGI_HOME_PROP = "osgi.install.area";
    private static final String WEB_CONFIG_ROOT = "configuration/com.zallador.platform.config.propsloader/";
    private static final String IS_CONFIG_ROOT = "config/";
    private static final String SAG_INSTALL_ROOT = "com.zallador.install.root";
    private static final String DEFAULT_CONFIG_ELASTICSEARCH_YML = IS_CONFIG_ROOT + "elasticsearch.yml";
    private static final String ES_TCP_PORT = "transport.port";
    private static final String ES_HTTP_PORT = "http.port";

    /**
     * -1 marks a port that was not found or whose connector is disabled.
     */
    private int webhttpport = -1;
    private int eshttpport = -1;
    private String eshttpprotocol = HTTP_PROTOCOL;
    private int estcpport = -1;
    private int webhttpsport = -1;

    private int isDefaultPort = -1;
    /**
     * Stays empty when server.cnf has no watt.server.inetaddress.
     */
    private String isDefaultIPAddress = "";
    private String isDefaultScheme = HTTP_PROTOCOL;

    /**
     * Non-null only when construction failed; checked by checkInitilization.
     */
    private InstantiationException exp;

    /**
     * Built eagerly when the class loads; the constructor never throws, so a loading failure
     * surfaces only through getInstance.
     */
    private static final SameHostPortRegistry instance = new SameHostPortRegistry();

    private void checkInitilization() throws InstantiationException {
        if (exp != null) {
            throw exp;
        }
    }

    private SameHostPortRegistry() {
        try {
            init();
        } catch (Exception e) {
            // Only the message and stack trace of the cause are copied; the original exception
            // type is not kept.
            exp = new InstantiationException(e.getMessage());
            exp.setStackTrace(e.getStackTrace());
        }
    }

    private void init() throws IOException {
        String osgiHome = getFilePathFromSysProperty(IS_OSGI_HOME_PROP);
        if (osgiHome != null) {
            // The HTTPS file is read before the HTTP file, but each sets only its own field, so
            // the order does not change the result.
            File f = findPortConfigFile(osgiHome, WEB_CONFIG_ROOT, WEB_HTTPS_PROPS_PREFIX);
            if (f != null && f.exists()) {
                parsePropertyFile(f);
            }
            f = findPortConfigFile(osgiHome, WEB_CONFIG_ROOT, WEB_HTTP_PROPS_PREFIX);
            if (f != null && f.exists()) {
                parsePropertyFile(f);
            }

            // server.cnf is read without an existence check, so a missing file throws
            // FileNotFoundException, which ends in exp and also skips the Elasticsearch step
            // below.
            f = new File(getFilePathFromSysProperty(IS_PROFILE_HOME_PROP), IS_CONFIG_ROOT + IS_CONFIG);
            parsePropertyFile(f);
        }

        loadESPortConfiguration();
    }

    /**
     * Returns the first file whose name starts with the prefix, or null when the folder cannot be
     * listed or has no match; if several files match, which one comes first depends on the listing
     * order.
     */
    private File findPortConfigFile(String osgiHome, String webConfigRoot, String pidPrefix) {
        File propsDir = new File(osgiHome, webConfigRoot);
        File[] props = propsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(pidPrefix);
            }
        });
        return props != null && props.length > 0 ? props[0] : null;
    }

    private String getFilePathFromSysProperty(String property) throws MalformedURLException {
        // When the system property is unset, the property name itself is returned as the location.
        // A value such as file:/opt/inst/ is turned into the path /opt/inst/ via URL.getFile.
        String location = System.getProperty(property, property);
        if (location != null && location.startsWith("file")) {
            URL url = new URL(location);
            location = url.getFile();
        }
        return location;
    }

    @SuppressWarnings("unchecked")
    private void loadESPortConfiguration() throws IOException {
        // The two parts are joined by plain string concatenation, so any separator between them
        // must come from one of the parts.
        String installLocation = getFilePathFromSysProperty(SAG_INSTALL_ROOT) + SystemInfo.getESDir();

        File configFile = new File(installLocation, DEFAULT_CONFIG_ELASTICSEARCH_YML);
        if (configFile.exists()) {
            Map<String, Object> values = loadDefaultESConfig(configFile);

            // A missing key leaves the port at -1; a non-integer value throws
            // ClassCastException, which ends up in exp.
            eshttpport = values.get(ES_HTTP_PORT) != null ? (Integer) values.get(ES_HTTP_PORT) : eshttpport;
            estcpport = values.get(ES_TCP_PORT) != null ? (Integer) values.get(ES_TCP_PORT) : estcpport;
            // A non-boolean value here throws ClassCastException, which ends in exp; HTTPS is
            // chosen only when the flag is true and the plugin folder exists as a directory.
            Boolean httpsEnabled = (Boolean) values.get(SEARCHGUARD_SSL_HTTP_ENABLED);
            if (httpsEnabled != null && httpsEnabled) {
                File sslfolder = new File(installLocation, SEARCH_GUARD_SSL_FOLDER);
                if (sslfolder.exists() && sslfolder.isDirectory()) {
                    eshttpprotocol = HTTPS_PROTOCOL;
                }
            }

            logger.debugString(() -> "Elasticsearch HTTP Port " + eshttpport);
            logger.debugString(() -> "Elasticsearch TCP Port " + estcpport);
            logger.debugString(() -> "Elasticsearch HTTP Protocol Port " + eshttpprotocol);

        }
    }

    /**
     * The file name decides which fields are set. Connector files count only when enabled is true,
     * and a missing or non-numeric port then throws NumberFormatException; a disabled connector
     * leaves its port at -1. Files matching no case are read and ignored.
     */
    private void parsePropertyFile(File f) throws IOException {
        Properties props = new Properties();
        try (FileInputStream fileInputStream = new FileInputStream(f); InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");) {
            props.load(inputStreamReader);
            if (f.getName().startsWith(WEB_HTTP_PROPS_PREFIX) && Boolean.parseBoolean(props.getProperty(ENABLED_PROP))) {
                webhttpport = Integer.parseInt(props.getProperty(PORT_PROP));
                logger.debugString(() -> "web-app HTTP Port " + webhttpport);
            } else if (f.getName().startsWith(WEB_HTTPS_PROPS_PREFIX) && Boolean.parseBoolean(props.getProperty(ENABLED_PROP))) {
                webhttpsport = Integer.parseInt(props.getProperty(PORT_PROP));
                logger.debugString(() -> "web-app HTTPS Port " + webhttpsport);

            } else if (IS_CONFIG.equals(f.getName())) {
                // The port is the second @-separated part and needs at least three parts:
                // "HTTPListener@5555@x" splits into three parts and gives port 5555, while
                // "HTTPListener@5555" has only two and leaves the port at -1.
                String listenerDef = props.getProperty("watt.net.primaryListener");

                if (listenerDef != null) {

                    // Any listener not starting with HTTPSListener keeps the default http scheme.
                    if (listenerDef.startsWith("HTTPSListener")) {
                        isDefaultScheme = HTTPS_PROTOCOL;
                    }
                    String[] parts = listenerDef.split("@");
                    if (parts.length > 2) {
                        isDefaultPort = Integer.parseInt(parts[1]);
                    }
                } else {
                    logger.debugString("Listener is empty. assume http and use watt.server.port for port");
                    // If watt.server.port is also absent, Integer.parseInt(null) throws
                    // NumberFormatException, which ends in exp.
                    String port = props.getProperty("watt.server.port");
                    isDefaultPort = Integer.parseInt(port);
                }

                String inetAddress = props.getProperty("watt.server.inetaddress");
                if (inetAddress != null) {
                    isDefaultIPAddress = inetAddress;
                    logger.debugString(() -> "IS default IPAddress " + isDefaultIPAddress);
                }
                logger.debugString(() -> "IS default port " + isDefaultPort);
                logger.debugString(() -> "IS default scheme" + isDefaultScheme);
            }

        }
    }

    /**
     * The YAML document must be a mapping at top level; a scalar, a list or an empty file (which
     * loads as null) raises IOException. Keys are later looked up as literal dotted strings, so
     * only flat entries such as http.port: 9200 are found.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> loadDefaultESConfig(File configFile) throws IOException {
        Map<String, Object> esargs = null;
        Yaml yaml = new Yaml();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(configFile);
            Object result = yaml.load(fis);
            if (result instanceof Map) {
                esargs = (Map<String, Object>) result;
            } else {
                throw new IOException("Error reading Elasticsearch config file " + configFile);
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        return esargs;
    }

    /**
     * Rethrows the same stored exception on every call after a failed load.
     */
    public static SameHostPortRegistry getInstance() throws InstantiationException {
        instance.checkInitilization();
        return instance;
    }

    @Override
    public int getISDefaultPort() {
        return isDefaultPort;
    }

    @Override
    public String getISDefaultScheme() {
        return isDefaultScheme;
    }

    @Override
    public String getISDefaultIPAddress() {
        return isDefaultIPAddress;
    }

    @Override
    public int getWebHttpPort() {
        return webhttpport;
    }

    @Override
    public int getWebHttpsPort() {
        return webhttpsport;
    }

    @Override
    public int getPort(PortType type) {
        // A null type makes the switch throw NullPointerException rather than return -1.
        switch (type) {
        case IS_DEFAULT:
            return getISDefaultPort();
        case WEB_HTTP:
            return getWebHttpPort();
        case WEB_HTTPS:
            return getWebHttpsPort();
        case ES_HTTP:
            return getElasticsearchHTTPPort();
        case ES_TCP:
            return getElasticsearchTCPPort();
        default:
            return -1;
        }

    }

    @Override
    public int getElasticsearchHTTPPort() {
        return eshttpport;
    }

    @Override
    public String getElasticsearchHTTPScheme() {
        return eshttpprotocol;
    }

    @Override
    public int getElasticsearchTCPPort() {
        return estcpport;
    }
}
