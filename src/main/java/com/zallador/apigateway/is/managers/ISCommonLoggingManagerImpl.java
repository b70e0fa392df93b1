/*
 * Applies one logging configuration map to several targets: the server's own component log levels,
 * the security and session audit loggers, the Elasticsearch cluster and analytics data store root
 * logger, the Kibana YAML file, a log4j2 properties file, and the filebeat output file.
 * updateFileBeatAndLogConfig is the only public entry point. It reads string values from the map
 * and calls one private setter for each non-empty key. It then always regenerates
 * filebeat_apigateway.yml from its template and finally starts or stops the filebeat process.
 * Every file path is built by climbing two levels above the java.io.tmpdir system property. Beans
 * are looked up by name through BeanConfigUtil on each call instead of being held in fields, and
 * the class holds no instance state.
 */
package com.zallador.apigateway.is.managers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.config.ConfigurationLoadingManager;
import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.Filebeat;
import com.zallador.apigateway.core.administration.ISCommonLoggingManager;
import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

/**
 * Stateless implementation: each method resolves the beans and files it needs at call time, so a
 * single instance can serve repeated calls.
 */
public class ISCommonLoggingManagerImpl implements ISCommonLoggingManager{

    /**
     * Cluster settings body sent by a PUT to _cluster/settings. The $loglevel token is swapped in
     * by plain String.replace with no JSON escaping, so a level of DEBUG yields
     * {"persistent":{"logger._root":"DEBUG"}}.
     */
    private static String logsettingPayloadTemplateForElasticSearch = "{\n" +
            "\"persistent\":{\n" +
            "\"logger._root\":\"$loglevel\"\n" +
            "}\n" +
            "}";

    /**
     * Logger for this class, filed under the gateway IS logging facility.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISCommonLoggingManagerImpl.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);
    /**
     * Keys read from the maps returned by the server's getSettings service. Components holds
     * Values entries carrying CompCode and Threshold, and each entry may hold a Facs array of
     * child entries keyed by FacCode.
     */
    private static final String COMPCODE = "CompCode";
    private static final String THRESHOLD = "Threshold";
    private static final String FACCODE = "FacCode";
    private static final String FACS = "Facs";
    private static final String COMPONENTS = "Components";
    /**
     * Settings key whose value is the server-wide default level, against which component
     * thresholds are compared.
     */
    private static final String WATT_DEBUG_LEVEL = "watt.debug.level";
    /**
     * Component code whose level is taken from the apigatewayLogger input instead of from the
     * current settings.
     */
    private static final String YAI = "YAI";

    /**
     * Returns false only when user.dir or java.io.tmpdir is empty, before anything is changed;
     * otherwise it returns true even if steps fail. Each step sits in its own try/catch, so a
     * failure in one target is logged and the remaining targets are still updated.
     */
    @Override
    public boolean updateFileBeatAndLogConfig(Map<String, Object> configurationMap) throws Exception {

        // file beat process manager instance
        FilebeatProcessManager filebeatProcessManager = FilebeatProcessManager.getInstance();

        // Log File path
        String apigwInstanceDir = System.getProperty("user.dir");
        if (StringUtils.isEmpty(apigwInstanceDir)) {
            return false;
        }
        String isProfilesLogConfigDir = System.getProperty("java.io.tmpdir");
        if (StringUtils.isEmpty(isProfilesLogConfigDir)) {
            return false;
        }

        // All values are cast to String, so the map must carry strings for these keys; a missing
        // key gives null, and the matching step is then skipped by the isNotEmpty checks below.
        String enableLogAggregation = (String) configurationMap.get("enableLogAggregation");
        String enableSecurityLogger = (String) configurationMap.get("enableSecurityLogger");
        String enableSessionLogger = (String) configurationMap.get("enableSessionLogger");
        String apigatewayLogger = (String) configurationMap.get("apigatewayLogger");
        String elasticSearchLogger = (String) configurationMap.get("elasticSearchLogger");
        String kibanaLogger = (String) configurationMap.get("kibanaLogger");
        String sagOsgiLogger = (String) configurationMap.get("sagOsgiLogger");


        try {
            if (StringUtils.isNotEmpty(apigatewayLogger)) {
                setApigatewayLogLevel((String) configurationMap.get("apigatewayLogger"));
                LOG_RES.logger().debugString("Updated APIGateway log level successfully");
            }
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace("Error while setting the APIGateway log level", e);
        }

        // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false. A
        // disable request is therefore always applied. An enable request is applied only when
        // getAuditLoggerDetails returns false for that logger, which avoids re-setting one it
        // already reports.
        try {
            //Enable or Disable Audit logger settings based on the inputs received
            if (StringUtils.isNotEmpty(enableSecurityLogger)) {
                boolean enableSecloggerBool = Boolean.parseBoolean(enableSecurityLogger);
                if (!enableSecloggerBool || !CommonUtils.getAuditLoggerDetails("Security Logger")) {
                    CommonUtils.setAuditLogger("Security Logger", (String) configurationMap.get("enableSecurityLogger"));
                    LOG_RES.logger().debugString("Updated Security Logger successfully");
                }
            }
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace("Error while enabling security logger", e);
        }

        try {
            if (StringUtils.isNotEmpty(enableSessionLogger)) {
                boolean enableSessloggerBool = Boolean.parseBoolean(enableSessionLogger);
                if (!enableSessloggerBool || !CommonUtils.getAuditLoggerDetails("Session Logger")) {
                    CommonUtils.setAuditLogger("Session Logger", (String) configurationMap.get("enableSessionLogger"));
                    LOG_RES.logger().debugString("Updated Session Logger successfully");
                }
            }
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace("Error while enabling session logger", e);
        }

        // The same elasticSearchLogger value drives both the Elasticsearch client and, in the next
        // block, the analytics data store client, each in its own try block so one failing does
        // not block the other.
        try {
            if (StringUtils.isNotEmpty(elasticSearchLogger)) {
                setElasticSearchLogLevel(elasticSearchLogger);
                LOG_RES.logger().debugString("Updated elastic search log level successfully");
            }
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace("Error while enabling elastic search logger", e);
        }

        try {
            if (StringUtils.isNotEmpty(elasticSearchLogger)) {
                setAnalyticsDataStoreLogLevel(elasticSearchLogger);
                LOG_RES.logger().debugString("Updated analytics data store log level successfully");
            }
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace("Error while enabling analytics data store logger", e);
        }

        try {
            if (StringUtils.isNotEmpty(kibanaLogger)) {
                setKibanaLogConfiguration(kibanaLogger, apigwInstanceDir, isProfilesLogConfigDir);
                LOG_RES.logger().debugString("Updated elastic kibana log level successfully");
            }
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace("Error while enabling Kibana log configuration", e);
        }

        try {
            if (StringUtils.isNotEmpty(sagOsgiLogger)) {
                setSagOsgiLogLevel(sagOsgiLogger, apigwInstanceDir, isProfilesLogConfigDir);
                LOG_RES.logger().debugString("Updated elastic OSGI log level successfully");
            }
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace("Error while enabling OSGI log level", e);
        }

        // regenerate filebeat_apigateway.yml from the template
        try {
            updateFileBeatConfig(configurationMap, apigwInstanceDir, isProfilesLogConfigDir);
            LOG_RES.logger().debugString("Updated filebeat configuration successfully");
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace("Error while updating filebeat configuration", e);
        }

        // start file beat process in background
        try {
            if (filebeatProcessManager != null) {
                // The directory passed here is the same filebeat directory where
                // updateFileBeatConfig writes filebeat_apigateway.yml. Any value of
                // enableLogAggregation other than "true", including a missing one, stops the
                // process.
                if (StringUtils.isNotEmpty(enableLogAggregation) && Boolean.parseBoolean(enableLogAggregation)) {
                    filebeatProcessManager.startFileBeatProcess(isProfilesLogConfigDir + "/../../apigateway/filebeat");
                } else {
                    filebeatProcessManager.stopFileBeatProcess();
                }
            }
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }
        return true;
    }

    /**
     * Sets every property whose key ends with "level", ignoring case, to the requested value.
     * rootLogger.level is then set explicitly so it exists even when the file lacks it. The
     * PropertiesConfiguration constructor loads the file, and save() writes it back to the same
     * file.
     */
    private void setSagOsgiLogLevel(String sagOsgiLogger, String apigwInstanceDir,
                                    String isProfilesLogConfigDir) throws Exception {

        String sagOsgiLogConfigFile = isProfilesLogConfigDir + "/../../configuration/logging/log4j2.properties";
        File propertiesFile = new File(sagOsgiLogConfigFile);
        PropertiesConfiguration config = new PropertiesConfiguration(propertiesFile);

        Iterator<String> keysIter = config.getKeys();

        while (keysIter.hasNext()) {
            String key = keysIter.next();
            // Matching uses the lowercased key, so keys such as appender.console.Level and
            // logger.x.level are both rewritten.
            if (CollectionUtils.neitherNullNorEmpty(key) && key.toLowerCase().endsWith("level")) {
                config.setProperty(key, sagOsgiLogger);
            }
        }
        config.setProperty("rootLogger.level", sagOsgiLogger);
        config.save();
    }

    /**
     * Reads the current cluster settings and only sends the PUT when the stored root level differs
     * from the requested one. A missing bean or an empty level ends the method without any
     * request.
     */
    private void setElasticSearchLogLevel(String elasticSearchLogger) throws Exception {
        LOG_RES.logger().debugString(()->"Going to update Elastic search log level to : " + elasticSearchLogger);

        ElasticsearchClient esClient = (ElasticsearchClient) BeanConfigUtil.getInstance()
                .getBean("elasticSearchClient");

        if(esClient == null) {
            return;
        }
        if(CollectionUtils.isEmpty(elasticSearchLogger)){
            return;
        }
        String document = esClient.getDocument(new String[]{"_cluster", "settings"});
        // Elasticsearch returns settings in nested form by default, so the flat key logger._root
        // written by the template is read back at the pointer /persistent/logger/_root. When it is
        // absent the old value stays empty and an update is always sent.
        JsonNode jsonNode = CoreUtils.getJsonNode(document, "/persistent/logger/_root");
        String oldESLogValue = "";
        if (!jsonNode.isMissingNode()) {
            oldESLogValue = jsonNode.textValue();
            LOG_RES.logger().debugString("Elastic search current log level : " + oldESLogValue);
        }
        if(!CollectionUtils.isEmpty(oldESLogValue)) {
            // The comparison ignores case, so a stored "debug" and a requested "DEBUG" count as
            // unchanged and no request is made.
            if (oldESLogValue.equalsIgnoreCase(elasticSearchLogger)) {
                LOG_RES.logger().debugString("There is no change in the elastic search log level so not updating.");
                return;
            }
        }

        esClient.createDocument("/_cluster/settings",
                logsettingPayloadTemplateForElasticSearch.replace("$loglevel", elasticSearchLogger), "put");
        LOG_RES.logger().debugString("Elastic search log level is updated successfully.");
    }

    /**
     * Mirrors setElasticSearchLogLevel against the analytics data store client. It does nothing
     * unless that bean exists and reports that it is in use, so in a default setup only the
     * Elasticsearch client is updated.
     */
    private void setAnalyticsDataStoreLogLevel(String elasticSearchLogger) throws Exception {
        AnalyticsDataStoreClient analyticsDataStoreClient = (AnalyticsDataStoreClient) BeanConfigUtil.getInstance()
                .getBean("analyticsDataStoreClient");

        if(analyticsDataStoreClient != null && analyticsDataStoreClient.isUseAnalyticsDataStoreClient()) {
            if(CollectionUtils.isEmpty(elasticSearchLogger)){
                return;
            }
            LOG_RES.logger().debugString(()->"Going to update Analytics Data Store log level to : " + elasticSearchLogger);
            String document = analyticsDataStoreClient.getDocument(new String[]{"_cluster", "settings"});
            JsonNode jsonNode = CoreUtils.getJsonNode(document, "/persistent/logger/_root");
            String oldAnalyticsDataStoreLogValue = "";
            if (!jsonNode.isMissingNode()) {
                oldAnalyticsDataStoreLogValue = jsonNode.textValue();
                LOG_RES.logger().debugString("Analytics data store current log level : " + oldAnalyticsDataStoreLogValue);
            }
            if(!CollectionUtils.isEmpty(oldAnalyticsDataStoreLogValue)) {
                if (oldAnalyticsDataStoreLogValue.equalsIgnoreCase(elasticSearchLogger)) {
                    LOG_RES.logger().debugString("There is no change in the analytics data store log level so not updating.");
                    return;
                }
            }
            analyticsDataStoreClient.createDocument("/_cluster/settings",
                    logsettingPayloadTemplateForElasticSearch.replace("$loglevel", elasticSearchLogger), "put");
            LOG_RES.logger().debugString("Analytics data store log level is updated successfully.");
        } else {
            return;
        }

    }

    /**
     * Maps the requested value onto logging.root.level in kibana.yml and rewrites the whole file.
     * The file is left untouched when the logging or logging.root node is absent.
     */
    private void setKibanaLogConfiguration(String kibanaLogger, String apigwInstanceDir,
                                           String isProfilesLogConfigDir) throws Exception {

        String kibanaConfigFilePath = isProfilesLogConfigDir + "/../.." +
                "//apigateway/dashboard/config/kibana.yml";
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        JsonNode rootNode = mapper.readTree(new File(kibanaConfigFilePath));

        if(rootNode == null) {
            return;
        }

        JsonNode loggingNode = rootNode.get("logging");
        if(loggingNode == null) {
            return;
        }

        JsonNode loggingRootNode = loggingNode.get("root");
        if(loggingRootNode == null) {
            return;
        }
        // switch on a String throws NullPointerException for null; the caller only reaches here
        // with a non-empty value. Any value other than verbose, silent or quiet, such as "info" or
        // "warn", sets the level to info.
        switch(kibanaLogger) {
            case "verbose" :
                ((ObjectNode) loggingRootNode).put("level", "debug");
                break;
            case "silent" :
                ((ObjectNode) loggingRootNode).put("level", "off");
                break;
            case "quiet" :
                ((ObjectNode) loggingRootNode).put("level", "error");
                break;
            default:
                ((ObjectNode) loggingRootNode).put("level", "info");
        }
        // Re-serialising through Jackson rewrites the entire file from the parsed tree, so YAML
        // comments and original formatting in kibana.yml are not preserved.
        writeYamlFile(kibanaConfigFilePath, mapper, rootNode);
    }

    /**
     * Generates filebeat_apigateway.yml from filebeat_template.yml and sets the
     * Elasticsearch output (hosts, protocol, credentials, index, SSL) for the
     * configured log destination.
     *
     * @param configurationMap
     * @param apigwInstanceDir
     * @param isProfilesLogConfigDir
     * @throws Exception
     */
    private void updateFileBeatConfig(Map<String, Object> configurationMap, String apigwInstanceDir, String isProfilesLogConfigDir) throws Exception {
        // May be null; the {0} substitution below then falls back to "default".
        TenantInfoProvider tenantInfoProvider = (TenantInfoProvider) BeanConfigUtil.getInstance()
                .getBean("tenantInfoProvider");

        String fileBeatDirPath = File.separator + "apigateway" + File.separator + "filebeat";
        String fileBeatTemplateConfigPath = isProfilesLogConfigDir + File.separator
                + ".." + File.separator + ".." + fileBeatDirPath + File.separator + "filebeat_template.yml";
        String fileBeatApiGwConfigPath = isProfilesLogConfigDir + File.separator
                + ".." + File.separator + ".." + fileBeatDirPath + File.separator + "filebeat_apigateway.yml";
        // The template is always read fresh, so edits made directly to filebeat_apigateway.yml are
        // replaced on every call.
        String fileContent = FileUtil.getFileContent(fileBeatTemplateConfigPath, LOG_RES.logger());

        // Node name from the local host name, falling back to the current socket's address
        String nodeName = null;
        // Uses the lowercased canonical host name. If the local host cannot be resolved, it uses
        // the address of the socket bound to the current invoke state.
        try {
            nodeName = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
        } catch (UnknownHostException e) {
            nodeName = InvokeState.getCurrentSocket().getInetAddress().getHostAddress();
        }
        // TIMEZONE
        Calendar c = Calendar.getInstance();
        TimeZone tz = c.getTimeZone();

        // getRawOffset excludes daylight saving. Integer division keeps the sign, so Math.abs
        // strips it from both parts. For +5:30, 19800000 ms gives 5 hours and 330 % 60 = 30
        // minutes, producing "+05:30". For -3:30, -12600000 gives -3 and -210 % 60 = -30,
        // producing "-03:30".
        int offsetInMillis = tz.getRawOffset();

        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;

        // Placeholders are replaced by literal text substitution before parsing, so the template
        // does not need to be valid YAML until after this step.
        fileContent = fileContent.replace("${TIMEZONE}", offset);
        fileContent = fileContent.replace("${NODE}", nodeName);
        fileContent = fileContent.replace("${APIGW_INSTANCE_DIR}", apigwInstanceDir);
        fileContent = fileContent.replace("${IS_PROFILE_INSTANCE_DIR}", isProfilesLogConfigDir + File.separator
                + ".." + File.separator + "..");
        fileContent = fileContent.replace("${IS_HOME_DIR}", isProfilesLogConfigDir + File.separator
                + ".." + File.separator + File.separator + ".." + File.separator);
        if (tenantInfoProvider != null) {
            fileContent = fileContent.replace("{0}", tenantInfoProvider.getTenantId());
        } else {
            fileContent = fileContent.replace("{0}", "default");
        }
        // Substitution happens before the YAML is parsed; the output hosts set here may be
        // overwritten by the hosts value chosen further down.
        fileContent = fileContent.replace("${OUTPUT_HOSTS}", getOutputHosts());
        // The file is written once here with placeholders filled in, then read back as YAML so
        // that the output settings can be edited as a tree and written again.
        FileUtil.writeToFile(fileBeatApiGwConfigPath, fileContent, LOG_RES.logger());
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        JsonNode rootNode = mapper.readTree(new File(fileBeatApiGwConfigPath));

        if (rootNode == null) {
            return;
        }

        // JsonNode.get looks up one top-level field named literally "output.elasticsearch", not a
        // nested output/elasticsearch path. When no such key exists the method stops here, leaving
        // only the text-substituted file.
        JsonNode elasticSearchNode = rootNode.get("output.elasticsearch");
        if (elasticSearchNode == null) {
            return;
        }

        String hostName = "";
        String port = "";
        String protocol = "";
        String username = "";
        String password = "";
        String indexName = "";
        ObjectNode objectNode = (ObjectNode) elasticSearchNode;
        // The destination decides where the output settings come from. EVENTS_ES reads the stored
        // elasticsearchDestinationConfig properties. EXTERNAL_ES reads the map plus a secret from
        // PassmanStore, and any other value uses the first data store host. Comparison ignores
        // case.
        String logDestination = (String) configurationMap.get("logDestination");
        if (logDestination.equalsIgnoreCase("EVENTS_ES")) {
            ConfigurationManager configurationManager = (ConfigurationManager) BeanConfigUtil.getInstance()
                    .getBean("configManager");
            if (configurationManager != null) {
                Configuration configuration = configurationManager.getConfiguration("elasticsearchDestinationConfig");
                if (configuration != null && configuration.getProperties() != null && !configuration.getProperties().isEmpty()) {
                    hostName = (String) configuration.getProperties().get("hostName");
                    port = (String) configuration.getProperties().get("port");
                    protocol = (String) configuration.getProperties().get("protocol");
                    username = (String) configuration.getProperties().get("userName");
                    password = (String) configuration.getProperties().get("password");
                }
            }
        } else if (logDestination.equalsIgnoreCase("EXTERNAL_ES")) {
            hostName = (String) configurationMap.get("hostName");
            port = (String) configurationMap.get("port");
            protocol = (String) configurationMap.get("protocol");
            username = (String) configurationMap.get("userName");
            PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
            // The external password is not taken from the map; it is read from the secret store
            // under a fixed handle.
            password = passmanStoreReader.readSecret("EXTERNAL_ES_LOG_AGGREGATION_PASSWORD_HANDLE");

            if (configurationMap.get("indexName") != null) {
                indexName = (String) configurationMap.get("indexName");
            }

            // Only the external destination drops the template's pipeline setting, and only it can
            // set a custom index.
            objectNode.remove("pipeline");
        } else {
            String[] hostPortArr = getDataStoreHost();
            if (hostPortArr.length == 2) {
                hostName = hostPortArr[0];
                port = hostPortArr[1];
            }
        }
        // Each setting is overwritten only when it has a value, so an empty value keeps whatever
        // the template already holds. Hosts need both parts, credentials need both username and
        // password.
        if (StringUtils.isNotEmpty(hostName) && StringUtils.isNotEmpty(port)) {
            objectNode.put("hosts", hostName + ":" + port);
        }
        // Only HTTPS is written, checked after trimming and ignoring case. The untrimmed original
        // string is what gets stored.
        if (StringUtils.isNotEmpty(protocol) && protocol.trim().equalsIgnoreCase("HTTPS")) {
            objectNode.put("protocol", protocol);
        }
        if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
            objectNode.put("username", username);
            objectNode.put("password", password);
        }
        if (StringUtils.isNotEmpty(indexName)) {
            objectNode.put("index", indexName);
        }

        // SSL file settings are applied last, after the destination-specific fields.
        updateConfigFromConfigurationSources(objectNode);

        writeYamlFile(fileBeatApiGwConfigPath, mapper, rootNode);
    }

    /**
     * Returns the first analytics data store host wrapped in double quotes when that client is in
     * use and has hosts. Otherwise, including when its host list is empty, it returns the unquoted
     * default localhost:9240.
     */
    private CharSequence getOutputHosts() {
        AnalyticsDataStoreClient analyticsDataStoreClient = (AnalyticsDataStoreClient) BeanConfigUtil.getInstance()
                .getBean("analyticsDataStoreClient");
        List<String> hostPortList =  null;
        if(analyticsDataStoreClient != null && analyticsDataStoreClient.isUseAnalyticsDataStoreClient()) {
            hostPortList =  analyticsDataStoreClient.getAnalyticsDataStoreConfiguration().getHosts();
            if (CollectionUtils.neitherNullNorEmpty(hostPortList)) {
                return "\"" + hostPortList.get(0) + "\"";
            }
            return "localhost:9240";
        } else {
            return "localhost:9240";
        }
    }

    /**
     * Returns the first configured host split on ":", or an empty array when there are none. It
     * prefers the analytics data store client when that client is in use, and falls back to the
     * Elasticsearch client's configuration otherwise.
     */
    private String[] getDataStoreHost() {
        AnalyticsDataStoreClient analyticsDataStoreClient = (AnalyticsDataStoreClient) BeanConfigUtil.getInstance()
                .getBean("analyticsDataStoreClient");
        List<String> hostPortList =  null;
        if(analyticsDataStoreClient != null && analyticsDataStoreClient.isUseAnalyticsDataStoreClient()) {
            hostPortList =  analyticsDataStoreClient.getAnalyticsDataStoreConfiguration().getHosts();
        } else {
            ElasticsearchClient esClient = (ElasticsearchClient) BeanConfigUtil.getInstance()
                    .getBean("elasticSearchClient");
            hostPortList =  esClient.getEsConfiguration().getHosts();
        }
        if (CollectionUtils.neitherNullNorEmpty(hostPortList)) {
            return hostPortList.get(0).split(":");
        }
        return new String[] {};
    }

    /**
     * The three environment variables take precedence as a group. If any one of them is set, even
     * to an empty string, the API Gateway config file is not read at all, so the other two are
     * then taken only from the environment.
     */
    private void updateConfigFromConfigurationSources(ObjectNode objectNode) throws Exception {
        String sslCA = System.getenv("apigw_filebeat_output_elasticsearch_sslCA");
        String sslCert = System.getenv("apigw_filebeat_output_elasticsearch_sslCert");
        String sslKey = System.getenv("apigw_filebeat_output_elasticsearch_sslKey");

        if (sslCA == null && sslCert == null && sslKey == null) {
            APIGatewayConfig config = ConfigurationLoadingManager.getInstance().loadAPIGatewayConfig();
            if (config != null && config.getFilebeat() != null && config.getFilebeat().getOutput() != null && config.getFilebeat().getOutput().getElasticsearch() != null) {
                Filebeat.Output.Elasticsearch elasticsearch = config.getFilebeat().getOutput().getElasticsearch();
                sslCA = elasticsearch.getSslCA();
                sslCert = elasticsearch.getSslCert();
                sslKey = elasticsearch.getSslKey();
            }
        }

        // Empty or null values are skipped, leaving any SSL settings already present in the
        // template unchanged.
        if (StringUtils.isNotEmpty(sslCA)) {
            objectNode.put("ssl.certificate_authorities", sslCA);
        }

        if (StringUtils.isNotEmpty(sslCert)) {
            objectNode.put("ssl.certificate", sslCert);
        }

        if (StringUtils.isNotEmpty(sslKey)) {
            objectNode.put("ssl.key", sslKey);
        }
    }

    /**
     * Write YAML file
     * @param path
     * @param mapper
     * @param rootNode
     * @throws IOException
     */
    private void writeYamlFile(String path, ObjectMapper mapper, JsonNode rootNode) throws IOException {
        // FileOutputStream truncates the target, so the file is fully replaced. Both resources are
        // closed in finally, writer first, so the stream is released even when serialisation fails
        // partway.
        FileOutputStream fos = null;
        SequenceWriter sw = null;
        try {
            fos = new FileOutputStream(path);
            sw = mapper.writerWithDefaultPrettyPrinter().writeValues(fos);
            sw.write(rootNode);
        } finally {
            if (sw != null) {
                sw.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Rebuilds the full facility list from the server's current settings, forces the YAI component
     * to the requested level, and sends everything back through setSettings in one change action.
     * Entries are added only when a level differs from its parent's: from the server default for
     * components, and from the component's own threshold for child facilities.
     */
    private void setApigatewayLogLevel(String apigatewayLogger) throws Exception {
        String newLoglevel;
        String facilityArray[];
        ArrayList<String> facilityList = new ArrayList<String>();
        
        LOG_RES.logger().debugString("Getting current loglevels from wm.server.query:getSettings");
        // Invoked with null input. The returned settings supply both the server default level and
        // the component tree walked below.
        IData getSettings = Service.doInvoke("wm.server.query", "getSettings", null);
        IDataMap getSettingsMap = new IDataMap(getSettings);

        String defaultLoglevel = (String) getSettingsMap.get(WATT_DEBUG_LEVEL);
        LOG_RES.logger().debugString("Default loglevel "+WATT_DEBUG_LEVEL+" = "+defaultLoglevel);

        // Get top level components
        Object object = getSettingsMap.get(COMPONENTS);
        Values[] components = null;
        if (object instanceof Values[]) {
            components = (Values[]) object;
        }
        // Without a component list there is nothing to compare against, and the method returns
        // without calling setSettings.
        if ((components == null || components.length == 0)) {
            return;
        }
        
        // The list always begins with the literal entry "facilityList", ahead of the component
        // entries, and is sent as is.
        facilityList.add("facilityList");
        for (int i = 0; i < components.length; i++) {
            String compCode = (String) components[i].get(COMPCODE);
            LOG_RES.logger().debugString("Getting loglevel for " + compCode);
            // YAI is always listed with the requested level. Other components are listed only when
            // their threshold differs from the server default; for example, with default Info and
            // component ABC at Debug, the entry becomes ABC=Debug.
            if(compCode.equals(YAI) && com.webmethods.sc.StringUtils.isNotEmpty(apigatewayLogger)){
                facilityList.add(compCode + "=" + apigatewayLogger);
            } else {
                newLoglevel = (String) components[i].get(THRESHOLD);
                if (!newLoglevel.equals(defaultLoglevel)) {
                    // add to facility list
                    facilityList.add(compCode + "=" + newLoglevel);
                }
            }
        }

        // Get children components
        for (int i = 0; i < components.length; i++) {
            String compCode = (String) components[i].get(COMPCODE);
            // From here defaultLoglevel holds the current component's threshold, so each child
            // facility is compared with its parent rather than with the server default.
            defaultLoglevel = (String) components[i].get(THRESHOLD);
            // Children of every non-YAI component are examined. YAI's children are included only
            // when YAI's current threshold already equals the requested level, ignoring case;
            // otherwise its children are not listed.
            if(!compCode.equals(YAI) || (compCode.equals(YAI) && defaultLoglevel.equalsIgnoreCase(apigatewayLogger))){
                LOG_RES.logger().debugString("Getting child loglevels for " + compCode);
                Object facilities = components[i].get(FACS);
                Values[] subComponents = null;
                if (facilities instanceof Values[]) {
                    subComponents = (Values[]) facilities;
                    for (int j = 0; j < subComponents.length; j++) {
                        String facCode = (String) subComponents[j].get(FACCODE);
                        LOG_RES.logger().debugString("Getting loglevel for " + compCode + "." + facCode);
                        newLoglevel = (String) subComponents[j].get(THRESHOLD);
                        // A child entry takes the form component.facility=level, for example
                        // ABC.Net=Trace when ABC is at Debug and its Net facility is at Trace.
                        if (!newLoglevel.equals(defaultLoglevel)) {
                            // add to facility list
                            facilityList.add(compCode + "." + facCode + "=" + newLoglevel);
                        }
                    }
                }
            }
        }

        // Send loglevels to server facility - wm.server.admin:setSettings
        facilityArray = facilityList.toArray(new String[facilityList.size()]);
        IData logSettingInput = IDataFactory.create();
        IDataCursor logSettingInputCursor = logSettingInput.getCursor();
        LOG_RES.logger().infoString("Sending loglevel to IS service wm.server.admin:setSettings");
        // Besides the full list, the single facility field also carries YAI=<requested level>, and
        // action "change" asks the service to apply the settings.
        logSettingInputCursor.insertAfter("logSettings", "true");
        logSettingInputCursor.insertAfter("facility", YAI+"="+apigatewayLogger);
        logSettingInputCursor.insertAfter("facilityList", facilityArray);
        logSettingInputCursor.insertAfter("action", "change");
        LOG_RES.logger().traceString(facilityList.toString());
        Service.doInvoke("wm.server.admin", "setSettings", logSettingInput);
        LOG_RES.logger().infoString("Successfully sent loglevel to IS service wm.server.admin:setSettings");
    }
}
