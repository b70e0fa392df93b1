/*
 * Finds an Elasticsearch install directory, reads its YAML settings, brings the gateway's client
 * XML in line with them and derives the HTTP endpoint, caching one ESInstance per canonical
 * install path in a static map. getElasticSearchInstance drives the path: loadDefaultConfig parses
 * the YAML and fills node.name, caller args override entries, changeESClientConfig rewrites the
 * datastore XML, and constructEndpoint sets the shared httpendpoint that the new instance copies.
 * ESInstance then runs the install's startup or shutdown script from its bin directory, appending
 * output to logs/startup.log. It polls the endpoint every three seconds until it answers, or stops
 * answering, within delaysec.
 */
package com.zallador.apigateway.core.utils;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.yaml.snakeyaml.Yaml;

/**
 * Manages a Elasticsearch process. This is responsible for starting an internal Elasticsearch instance.
 */
@SuppressWarnings({"PMD.NcssTypeCount","PMD.DataflowAnomalyAnalysis", "PMD.NcssMethodCount"})
public final class ElasticSearchProcessManager {

    private static final String LOCALHOST = "localhost";
    private static final String HOST_SEPERATOR = ":";
    private static final String HTTP_PORT = "http.port";
    private static final String NETWORK_HOST = "network.host";
    private static final String HTTP_PROTOCOL = "http://";
    private static final String HTTPS_PROTOCOL = "https://";
    // Port used in the endpoint when the settings carry no http.port. changeESClientConfig does
    // not fall back to it: when the XML holds a host entry, it rejects a missing port instead.
    private static final Integer DEFAULT_HTTP_PORT = 9240;
    private static final String DEFAULT_HOST = "0.0.0.0";
    private static final String DEFAULT_CONFIG_ELASTICSEARCH_YML = "config/elasticsearch.yml";
    private static final String NODE_NAME = "node.name";
    private static final String CONFIG_DATASTORE_XML = "packages/WmAPIGateway/config/resources/beans/gateway-es-store.xml";
    // XPath expressions into gateway-es-store.xml: the first prop keyed cluster.name anywhere, the
    // first value in the elasticSearchClient bean's host list (evaluated as a single NODE), and
    // that bean's props element.
    private static final String PROP_KEY_CLUSTER_NAME = "//prop[@key='cluster.name']";
    private static final String PROP_KEY_HOST = "//bean[@id='elasticSearchClient']/constructor-arg/list/value";
    private static final String PROP_KEY = "//bean[@id='elasticSearchClient']/constructor-arg/props";
    // Marker text in the XML. A cluster name or host entry equal to it makes changeESClientConfig
    // write the file back, and a host entry equal to it is replaced.
    private static final String DEFAULT_VALUE = "changeit";
    private static final String CLUSTER_NAME = "cluster.name";

    /**
     * Property to determine whether to start elasticsearch automatically. Can be <code>true/false</code>.
     * <p>
     * If false, connect to Elastisearch using the configuration property {@link #GW_ES_CONFIG_LOCATION}
     */
    public static final String GW_ES_AUTO_START = "pg.gateway.elasticsearch.autostart";

    /**
     * Flag to indicate whether the started Elasticsearch uses https/SSL for communication.
     */
    public static final String GW_ES_HTTPS_ENABLED = "pg.gateway.elasticsearch.https.enabled";

    /**
     * System property for the location of the Elasticsearch configuration.
     */
    public static final String GW_ES_CONFIG_LOCATION = "pg.gateway.elasticsearch.config.location";

    /**
     * System property to configure the amount of time the GATEWAY should wait for Elasticsearch to be initialized.
     * The default is 5 mins.
     */
    public static final String GW_ES_MAX_WAIT = "pg.gateway.elasticsearch.start.maxwait";

    public final static String CONFIG_ELASTICSEARCH_YML = "resources/elasticsearch/elasticsearch.yml";

    public final static String STARTUP_CONFIG_ELASTICSEARCH = "resources/elasticsearch/config.properties";

    // Cache of built instances keyed by canonical install path. Entries are added only after the
    // config and XML steps succeed, and nothing here removes them.
    private static HashMap<String, ESInstance> instances = new HashMap<String, ESInstance>();

    // Endpoint of the most recently created instance. Each ESInstance keeps its own copy for start
    // and stop, and it is null until the first instance is built.
    private static String httpendpoint;

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ElasticSearchProcessManager.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final PGLogger LOGGER = LOG_RES.logger();

    private ElasticSearchProcessManager() {
        super();
    }

    /**
     * Returns an instance of managed elasticsearch
     * @throws IOException
     */
    public static ESInstance getDefaultElasticSearchInstance() throws IOException {
        // Uses the suite's InternalDataStore directory with no config file or args, so settings
        // come from that install's config/elasticsearch.yml and the endpoint is plain http.
        return getElasticSearchInstance(SystemInfo.getEventDataStoreRoot(), null, false, null);
    }

    /**
     * Returns an instance of managed elasticsearch
     * @throws IOException
     */
    public static ESInstance getDefaultElasticSearchInstance(File configFile, boolean isSSLEnabled) throws IOException {
        // A non-null configFile supplies the settings instead of the install's own YAML;
        // isSSLEnabled only switches the endpoint scheme to https.
        return getElasticSearchInstance(SystemInfo.getEventDataStoreRoot(), configFile, isSSLEnabled, null);
    }

    /**
     * Returns an instance of managed elasticsearch
     * @throws IOException
     */
    public static ESInstance getDefaultElasticSearchInstance(File configFile, Map<String, Object> args) throws IOException {
        // Args override the YAML entries; with a null configFile they are layered over the
        // install's config/elasticsearch.yml. The endpoint is always http here.
        return getElasticSearchInstance(SystemInfo.getEventDataStoreRoot(), configFile, false, args);
    }

    /**
     * returns an instance of managed elasticsearch
     * @param installLocation install root of elasticsearch
     * @param configFile Alternate config file
     * @param isSSLEnabled whether the endpoint uses https
     * @param args args passed as cmdline
     * @throws IOException
     */
    public static ESInstance getElasticSearchInstance(String installLocation, File configFile, boolean isSSLEnabled, Map<String, Object> args) throws IOException {
        if (installLocation == null) {
            installLocation = SystemInfo.getEventDataStoreRoot();
        }
        File rootDir = new File(installLocation);
        if (rootDir.exists()) {
            // The canonical form lets relative paths, '..' segments and symlinks to one directory
            // share a single cache entry.
            installLocation = rootDir.getCanonicalPath();
            ESInstance instance = instances.get(installLocation);
            Map<String, Object> esargs = null;
            if (instance == null) {
                if (configFile == null && args != null) {
                    // if someone is setting args but not setting config file
                    // load from the installation
                    configFile = new File(installLocation, DEFAULT_CONFIG_ELASTICSEARCH_YML);
                    if (!configFile.exists()) {
                        throw new IOException(configFile.getAbsolutePath() + " config file is missing ");
                    }
                }

                if (configFile != null) {
                    esargs = loadDefaultConfig(configFile);
                    if (args != null) {
                        // Caller args replace YAML entries key by key. Because node.name was
                        // filled before this merge, a node.name in args wins over the generated
                        // one.
                        esargs.putAll(args);
                    }
                }

                // The instance keeps esargs as they are now. When neither configFile nor args were
                // given this is null, so its start command carries no -E settings, even though the
                // YAML loaded below still drives the XML and the endpoint.
                instance = new ESInstance(installLocation, esargs);
                LOGGER.debug("0300.0100", new Object[] { installLocation });
                // Cached only after the steps below, so if one of them throws, later calls repeat them.
                if (esargs == null) {
                    configFile = new File(installLocation, DEFAULT_CONFIG_ELASTICSEARCH_YML);
                    if (!configFile.exists()) {
                        throw new IOException(configFile.getAbsolutePath() + " config file is missing ");
                    }
                    esargs = loadDefaultConfig(configFile);
                }
                // Runs before the endpoint is built. A port rejected there throws
                // IllegalArgumentException and leaves the install uncached.
                changeESClientConfig(new File(SystemInfo.getISProfileInstallationRoot(), CONFIG_DATASTORE_XML), esargs);
                // Overwrites the shared endpoint, which this instance keeps for its start and stop.
                constructEndpoint(esargs, installLocation, isSSLEnabled);
                instance.endpoint = httpendpoint;
                instances.put(installLocation, instance);
            }
            // For a path that is already cached, the other arguments are ignored, so a later call
            // cannot change that instance's settings, scheme or endpoint.
            return instance;
        } else {
            throw new IOException(" Invalid Install Location : " + installLocation);
        }
    }

    private static void constructEndpoint(Map<String, Object> esargs, String installLocation, boolean isSSLEnabled) {
        String host = null;
        Integer httpport = null;
        String protocol = HTTP_PROTOCOL;

        String host1 = getHost();
        if (esargs == null) {
            host = host1;
        } else {
            // network.host must be text; another YAML type, such as a list, makes this cast throw
            // ClassCastException.
            host = (String) esargs.get(NETWORK_HOST);
            if (DEFAULT_HOST.equals(host) || host == null) {
                host = host1;
            }

            // http.port may be held as an Integer, as SnakeYAML yields for a plain number, or as
            // text. A value that is not a single number fails to parse.
            Object port = esargs.get(HTTP_PORT);
            httpport = (port == null) ? null : Integer.valueOf(port.toString());
            if (isSSLEnabled) {
                protocol = HTTPS_PROTOCOL;
            }
        }

        if (httpport == null) {
            httpport = DEFAULT_HTTP_PORT;
        }
        httpendpoint = protocol + host + HOST_SEPERATOR + httpport.intValue();
    }

    // get host name
    private static String getHost() {
        String hostName = null;
        try {
            hostName = Inet4Address.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
        }

        return (hostName == null) ? LOCALHOST : hostName.toLowerCase();
    }

    // Deletes every child of the elasticSearchClient bean's props element in the datastore XML
    // under the IS profile, then writes the document back to the same file. Every failure is
    // caught and logged, including the one raised when the props element is absent and evaluate
    // returns null. A failure before the transform leaves the file as it was.
    public static void removePropertiesFromXML() {
        File file = new File(SystemInfo.getISProfileInstallationRoot(), CONFIG_DATASTORE_XML);
        DocumentBuilder docBuilder;
        DocumentBuilderFactory docFactory;
        Document doc;
        Node propNode;
        TransformerFactory transformerFactory;
        Transformer transformer;
        DOMSource source;
        StreamResult result;
        try {
            docFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.parse(file);

            XPath xpath = XPathFactory.newInstance().newXPath();
            String expression = PROP_KEY;
            Node node;
            propNode = (Node) xpath.evaluate(expression, doc, XPathConstants.NODE);

            // Removes children one at a time until none remain, which also drops whitespace text
            // nodes and XML comments inside props.
            while (propNode.getFirstChild() != null) {
                node = propNode.getFirstChild();
                propNode.removeChild(node);
            }
            transformerFactory = TransformerFactory.newInstance();
            transformer = transformerFactory.newTransformer();
            source = new DOMSource(doc);
            result = new StreamResult(file);
            // Serializes with a default transformer, overwriting the file in place.
            transformer.transform(source, result);
        } catch (Exception ex) {
            LOGGER.error("0300.0101", ex);
        }

    }
    // Copies cluster.name from the settings into the XML and keeps the client host entry in step
    // with network.host and http.port, writing the file only when update is set. The new cluster
    // name is set in the DOM every time but saved only if the old name was the marker or a host
    // entry changed. For example, old name prod with a host already at localhost:9240 and
    // http.port 9240 changes nothing on disk. Only the listed checked exceptions are caught, so
    // port errors and errors from a missing node reach the caller.
    private static void changeESClientConfig(File datastore, Map<String, Object> esargs) {
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder;
        TransformerFactory transformerFactory;
        Transformer transformer;
        DOMSource source;
        StreamResult result;
        Node node;
        boolean update = false;
        try {
            docFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(datastore);
            // create an xpath from the document

            XPath xpath = XPathFactory.newInstance().newXPath();
            String expression = PROP_KEY_CLUSTER_NAME;
            node = (Node) xpath.evaluate(expression, doc, XPathConstants.NODE);
            String clustername = node.getTextContent();

            node.setTextContent((String) esargs.get(CLUSTER_NAME));
            if (clustername != null && clustername.length() > 0) {
                if (DEFAULT_VALUE.equals(clustername)) {
                    update = true;
                }
            }

            expression = PROP_KEY_HOST;
            Node hostnode = (Node) xpath.evaluate(expression, doc, XPathConstants.NODE);
            String hostname = hostnode.getTextContent();
            // An empty host entry skips port validation and host rewriting altogether.
            if (hostname != null && (hostname.length() > 0)) {
                String host1 = LOCALHOST;
                // String.valueOf turns a null into the text "null", so the raw map value is tested
                // for null first.
                String httpPort = String.valueOf(esargs.get(HTTP_PORT));
                if (esargs.get(HTTP_PORT) == null || CollectionUtils.eitherNullOrEmpty(httpPort)) {
                    throw new IllegalArgumentException(
                            "Cannot connect to Elasticsearch. Value for [" + HTTP_PORT + "] "
                                    + " is not available in elasticsearch configuration file."
                                    + " Please update and restart APIGateway.");
                } else {
                    try {
                        // A YAML integer 9200 arrives here as "9200" and passes. 0 or 70000 fails
                        // the 1..65535 range, and "92x0" fails parsing; each ends as
                        // IllegalArgumentException.
                        int i = Integer.parseInt(httpPort);
                        if (i < 1 || i > 65535) {
                            throw new IllegalArgumentException("Cannot connect to Elasticsearch. Value of " + HTTP_PORT
                                    + " - " + httpPort + " is not valid port." + " Please update the " + HTTP_PORT
                                    + " value in Elasticsearch configuration file and restart APIGateway");
                        }
                    } catch (NumberFormatException ne) {
                        throw new IllegalArgumentException("Cannot connect to Elasticsearch. Value of " + HTTP_PORT
                                + " - " + httpPort + " is not a valid port." + " Please update the " + HTTP_PORT
                                + " value in Elasticsearch configuration file" + " and restart APIGateway", ne);
                    }
                }
                if (DEFAULT_VALUE.equals(hostname)) {
                    String host = (String) esargs.get(NETWORK_HOST);
                    if (DEFAULT_HOST.equals(host) || host == null) {
                        host = host1;
                    }
                    String fullhost = host + HOST_SEPERATOR + httpPort;
                    hostnode.setTextContent(fullhost);
                    update = true;
                } else {
                    // Otherwise only an entry whose host part is localhost, in any case, is
                    // touched, and only when its port is missing or differs. localhost:9200 with
                    // port 9240 becomes localhost:9240, while eshost:9200 is left alone.
                    String hostdetails[] = hostname.split(HOST_SEPERATOR);
                    if (host1.equals(hostdetails[0]) || LOCALHOST.equalsIgnoreCase(hostdetails[0])) {
                        if (hostdetails.length < 2 || !httpPort.equals(hostdetails[1])) {
                            String fullhost = hostdetails[0] + HOST_SEPERATOR + httpPort;
                            hostnode.setTextContent(fullhost);
                            update = true;
                        }
                    }
                }
            }

            if (update) {
                transformerFactory = TransformerFactory.newInstance();
                transformer = transformerFactory.newTransformer();
                source = new DOMSource(doc);
                result = new StreamResult(datastore);

                transformer.transform(source, result);
            }
        } catch (ParserConfigurationException | SAXException | IOException | TransformerException
                | XPathExpressionException e) {
            LOGGER.error("0300.0101", e);
        }
    }

    // Parses the YAML into a map and, when node.name is absent, fills it with '<host name>-<IS
    // profile directory name>'. The stored value is a StringBuilder, which constructStartCmd turns
    // into text with toString. Every failure inside the try, including the IOException for an
    // empty or non-mapping document, reaches callers as IllegalArgumentException.
    private static Map<String, Object> loadDefaultConfig(File configFile) throws IOException {
        Map<String, Object> esargs = null;
        Yaml yaml = new Yaml();
        try (FileInputStream fis = new FileInputStream(configFile)) {
            Object result = yaml.load(fis);

            if (result == null || !(result instanceof Map)) {
                throw new IOException("Error reading config file " + configFile);
            }
            esargs = (Map<String, Object>) result;

            String instanceName = getIsInstanceName();
            Object nodename = esargs.get(NODE_NAME);
            if (nodename == null) {
                nodename = new StringBuilder().append(getHost()).append("-").append(instanceName);
                esargs.put(NODE_NAME, nodename);
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("Elasticsearch configuration is not valid - " + ex.getMessage(), ex);
        }
        return esargs;
    }

    private static String getIsInstanceName() {
        return new File(SystemInfo.getISProfileInstallationRoot()).getName();
    }

    /**
     * Class to represent ES instance.
     */
    @SuppressWarnings({"PMD.SignatureDeclareThrowsException", "PMD.ImplicitSwitchFallThrough", "PMD.ImplicitAssignment" })
    public static class ESInstance {
        private static final String CMD_SWITCH = "/c";
        private static final String CMD_START = "start";
        private static final String CMD = "cmd";
        private String installLocation;
        // start overwrites this from the max-wait property and stop reuses the current value, so a
        // stop without a prior start waits 300 seconds.
        private int delaysec = 300; // maximum 5 mins for starting or stopping
                                    // elasticsearch
        private Map<String, Object> args;
        private boolean oswin = System.getProperty("os.name").toLowerCase().contains("window");
        // Set only while building the start command from a -p or --pidfile entry; stop deletes
        // that file.
        private String pidFileLocation = null;
        // Assigned by getElasticSearchInstance after construction. The no-argument constructor
        // leaves it null, and a null endpoint polls as down.
        private String endpoint;

        ESInstance() {

        }

        ESInstance(String installLocation, Map<String, Object> args) {
            this.installLocation = installLocation;
            this.args = args;
        }

        // Builds the script command followed by the settings. Switches are inserted at startIndex,
        // right after the script, so each later switch goes ahead of earlier ones. Every other
        // non-null entry is appended as a single argument '-E key=value'. For example, on Linux
        // args {-d: true, cluster.name: gw} give [./startup.sh, -d, -E cluster.name=gw].
        private ArrayList<String> constructStartCmd() {
            ArrayList<String> cmd = new ArrayList<String>();
            int startIndex = 0;
            if (oswin) {
                cmd.add(CMD);
                cmd.add(CMD_START);
                cmd.add(CMD);
                cmd.add(CMD_SWITCH);
                cmd.add("startup.bat");
            } else {
                cmd.add("./startup.sh");
            }
            startIndex = cmd.size();
            if (args != null) {
                /*
                 * -d/--daemonize and -p/--pidfile are passed as switches right after the script,
                 * every other entry is passed as an "-E key=value" setting.
                 */
                Set<Map.Entry<String, Object>> entries = args.entrySet();
                for (Map.Entry<String, Object> entry : entries) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (key != null) {
                        switch (key) {
                        case "-d":
                        case "--daemonize":
                            cmd.add(startIndex, key);
                            break;
                        case "-p":
                        case "--pidfile":
                            if (value != null) {
                                String element = value.toString();
                                // Inserting the value and then the key at the same index leaves
                                // the key before the value, e.g. -p, es.pid.
                                cmd.add(startIndex, element);
                                cmd.add(startIndex, key);
                                pidFileLocation = element;
                                File pidfile = new File(pidFileLocation);
                                // A relative pid path is resolved under installLocation/bin, the
                                // working directory the script runs in.
                                if (!pidfile.isAbsolute()) {
                                    pidFileLocation = installLocation + "/bin/" + pidFileLocation;
                                }
                                // The break sits inside the null check. A pid switch without a
                                // value falls through to default, which also skips null values, so
                                // nothing is added.
                                break;
                            }
                        default:
                            if (value != null) {
                                String element = value.toString();
                                cmd.add("-E " + key + "=" + element);
                            }
                        }
                    }
                }
            }
            LOGGER.debug("0300.0103", new Object[] { cmd });
            return cmd;
        }

        /**
         * starts the ES in async mode and waits until it is ready
         * @throws IOException
         */
        public void start() throws IOException {
            // A numeric max-wait property replaces delaysec for this call and later ones; a
            // non-number keeps the current value and logs a warning. A negative value makes the
            // poll loop run zero times, so start fails at once.
            String prop = System.getProperty(GW_ES_MAX_WAIT);
            if (prop != null) {
                try {
                    delaysec = Integer.parseInt(prop);
                } catch (NumberFormatException e) {
                    LOGGER.warn("0300.0104", new Object[] { Integer.valueOf(delaysec) });
                }
            }
            ArrayList<String> cmd = constructStartCmd();
            // The returned Process is not awaited; readiness is judged only by polling the
            // endpoint.
            executeCommand(cmd);
            waitUntilReallyStarts(endpoint, delaysec);
        }

        // Probes every 3 seconds while counter, stepped by 3, stays at or below delaysec, so the
        // default of 300 allows up to 101 probes. It ends early once the endpoint stops answering;
        // otherwise it logs and throws IOException. An interrupted sleep is ignored and polling
        // goes on.
        private void waitUntilReallyStops(String endpoint, int delaysec) throws IOException {
            LOGGER.info("0300.0110", new Object[] { Integer.valueOf(delaysec) });
            long start = System.currentTimeMillis();
            boolean down = false;
            int cycle = 3;
            for (int counter = 0; counter <= delaysec; counter += cycle) {
                if (!isEndpointReady(endpoint)) {
                    down = true;
                    break;
                }
                try {
                    Thread.sleep(cycle * 1000);
                } catch (InterruptedException e) {
                    // ignore;
                }
            }
            if (!down) {
                LOGGER.error("0300.0131", new Object[] { endpoint, Integer.valueOf(delaysec) });
                throw new IOException(
                        "ElasticSearch failed to stop from " + endpoint + " in configured " + delaysec + " seconds");
            } else {
                long secs = (System.currentTimeMillis() - start) / 1000;
                LOGGER.info("0300.0111", new Object[] { endpoint, Long.valueOf(secs) });
            }
        }

        // Same 3-second cycle and limit as waitUntilReallyStops, but it ends as soon as the
        // endpoint first answers.
        private void waitUntilReallyStarts(String endpoint, int delaysec) throws IOException {
            LOGGER.info("0300.0105", new Object[] { Integer.valueOf(delaysec) });
            long start = System.currentTimeMillis();
            boolean up = false;
            int cycle = 3;
            for (int counter = 0; counter <= delaysec; counter += cycle) {
                if (isEndpointReady(endpoint)) {
                    up = true;
                    break;
                }
                try {
                    Thread.sleep(cycle * 1000);
                } catch (InterruptedException e) {
                    // ignore;
                }
            }
            if (!up) {
                LOGGER.error("0300.0130", new Object[] { endpoint, Integer.valueOf(delaysec) });
                throw new IOException(
                        "ElasticSearch failed to  start at " + endpoint + " in configured " + delaysec + " seconds");
            } else {
                long secs = (System.currentTimeMillis() - start) / 1000;
                LOGGER.info("0300.0099", new Object[] { endpoint, Long.valueOf(secs) });
            }

        }

        // Any HTTP response, including error statuses such as 401 or 503, counts as ready, since
        // only the status code is read.
        private boolean isEndpointReady(String endpoint) {
            // check it endpoint is available
            boolean up = false;

            HttpURLConnection con = null;
            try {
                URL esurl = new URL(endpoint);
                con = (HttpURLConnection) esurl.openConnection();
                con.getResponseCode();
                up = true;
            // If it's a SSLHandshakeException, then the server is already up
            // and running and we were just connecting over non SSL.
            } catch (SSLHandshakeException e) {
                up = true;
                return up;
            } catch (IOException e) {
                // Other I/O failures count as down, including MalformedURLException for a null or
                // malformed endpoint.
                LOGGER.debug("0300.0106", new Object[] { endpoint, e.getMessage() });
                // connection exception means server is down
                return up;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            return up;
        }

        /**
         * runs the shutdown script and waits until ES is down
         * @throws IOException
         */
        public void stop() throws IOException {
            // Runs the shutdown script, then waits for the endpoint to stop answering. The pid
            // file is deleted only after that wait succeeds; a timeout throws IOException and
            // leaves the file in place.
            executeCommand(constructStopCmd());
            waitUntilReallyStops(endpoint, delaysec);
            if (pidFileLocation != null) {
                File pidFile = new File(pidFileLocation);
                if (pidFile.exists()) {
                    boolean result = pidFile.delete();
                    if (!result) {
                        LOGGER.debug("0300.8887", new Object[] {"Unable to delete directory "+pidFile});  
                    }
                }
            }
        }
        private ArrayList<String> constructStopCmd() {
            ArrayList<String> cmd = new ArrayList<String>();
            if (oswin) {
                cmd.add(CMD);
                cmd.add(CMD_START);
                cmd.add(CMD);
                cmd.add(CMD_SWITCH);
                cmd.add("shutdown.bat");
            } else {
                cmd.add("./shutdown.sh");
            }
            LOGGER.debug("0300.0107", new Object[] { cmd });
            return cmd;
        }

        // Runs the command in installLocation/bin so the relative script names resolve there.
        // redirectErrorStream and redirectOutput override the inherited output streams, leaving
        // only stdin inherited, and append stdout and stderr together to logs/startup.log.
        private Process executeCommand(ArrayList<String> cmd) throws IOException {
            ProcessBuilder process = new ProcessBuilder(cmd);
            process.directory(new File(installLocation, "bin"));
            process.inheritIO();
            File log = new File(installLocation, "logs/startup.log");
            File logParent = log.getParentFile();
            if (!logParent.exists()) {
                // A failed mkdirs is only logged. If the logs directory is still missing, opening
                // the log fails and start throws IOException.
                boolean result = logParent.mkdirs();
                if (!result) {
                    LOGGER.debug("0300.8887", new Object[] {"Unable to create directory or directory already exists "+logParent});  
                }
            }
            process.redirectErrorStream(true);
            process.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
            LOGGER.debug("0300.0108", new Object[] { cmd });
            return process.start();
        }

    }
}
