/*
 * Builds this tenant's Elasticsearch indices and Kibana objects from JSON resource files under the
 * package config's resources/kibana folder, in a subfolder per Elasticsearch major version.
 * initialize first picks the data store client that every later step uses. It then creates the
 * per-type analytics indices, the cache-statistics index and the log index, with their templates.
 * Last, it writes index patterns, visualizations, dashboards, saved searches and config into the
 * .kibana index. While files are read, every "gateway_{0}" is replaced with "gateway_" plus the
 * tenant id. setNumberOfShards must be called before initialize, because its value goes into the
 * log and transactionalEvents index settings.
 */
package com.zallador.apigateway.is.init.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticSearchUtils;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.GatewayDataStoreClient;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.init.MigrationInitializer;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class KibanaInitializer implements Initializer, MigrationInitializer {

    private static final String KIBANA_INDEX = ".kibana";
    /**
     * MessageFormat pattern filled with the tenant id, giving the analytics prefix that per-type
     * suffixes are added to.
     */
    private static final String GATEWAY_ANALYTICS_INDEX = "gateway_{0}_analytics";
    private static final String CACHE_MAPPINGS_DIR = "cache-statistics";
    private static final String GATEWAY_LOG_MAPPINGS_DIR = "log";

    private static final String VISUALIZATION_KEY = "visualization";
    private static final String DASHBOARD_KEY = "dashboard";
    private static final String SEARCHES_KEY = "search";
    private static final String INDEX_PATTERN_KEY = "index-pattern";
    private static final String CONFIG_KEY = "config";
    private static final String MAPPINGS_KEY = "mapping";

    /**
     * Resolved once when the class loads, so every folder path below is fixed for the life of the
     * process.
     */
    private static final String BEAN_CONFIG_PATH = BeanConfigUtil.getInstance().getPackageConfigPath();
    private static final String BASEPATH = BEAN_CONFIG_PATH + "/resources/kibana/";

    private static final String GATEWAY = "gateway_";
    private static final String MAX_ANALYZED_OFFSET = "50000000";
    private static final String SETTING_SHARDS_COUNT = "number_of_shards";
    private static final String SETTING_MAX_ANALYZED_OFFSET = "index.highlight.max_analyzed_offset";
    private static final String SETTING_TOTAL_FIELDS_LIMIT = "index.mapping.total_fields.limit";
    private static final String TOTAL_FIELDS_LIMIT = "50000";
    private static final String SHARD_SIZE_FIVE = "5";
    private static final String SHARD_SIZE_ONE = "1";
    private static final String DEFAULT_REFRESH_INTERVAL = "10s";
    public static final String MONITOR_ATTR = "monitorAttr";
    private static final String MONITOR_EVENTS = "monitorEvents";

    /**
     * Shard count as text, taken as given; used for the log index and the transactionalEvents
     * analytics index, while other analytics indices get one shard.
     */
    private String numberOfShards;
    /**
     * Set only inside initialize; the public load methods and listAllFiles dereference it, so they
     * work only after initialize has set it.
     */
    private GatewayDataStoreClient dataStoreClient;

    private ElasticsearchClient esClient;

    @Autowired
    private AnalyticsDataStoreClient analyticsDataStoreClient;

    @Autowired
    private TenantInfoProvider tenantInfoProvider;

    private static final ILoggingResources logRes = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(KibanaInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
    public void setEsClient(ElasticsearchClient esClient) {
        this.esClient = esClient;
    }

    public void setAnalyticsDataStoreClient(AnalyticsDataStoreClient analyticsDataStoreClient) {
        this.analyticsDataStoreClient = analyticsDataStoreClient;
    }

    @Override
    public void setTenantInfo(TenantInfoProvider tenantInfo) {
        this.tenantInfoProvider = tenantInfo;
    }

    public void setNumberOfShards(String numberOfShards) {
        this.numberOfShards = numberOfShards;
    }

    @Override
    public void initialize() {

        try {
            // Uses the analytics client only when it is injected and reports that it is enabled;
            // otherwise falls back to esClient.
            dataStoreClient = analyticsDataStoreClient != null && analyticsDataStoreClient.isUseAnalyticsDataStoreClient()
                    ? (GatewayDataStoreClient) analyticsDataStoreClient
                    : esClient;

            // create gateway analytics indices
            createGatewayAnalyticsIndex();

            // create cache statistics index
            createCacheStatisticsIndex();

            // create gateway_log index
            createLogIndex();

            // load index-pattern
            loadIndexPatterns();

            // load visualization
            loadVisualization();

            // load dashboard
            loadDashboard();

            // load saved search
            loadSavedSearches();

            // update config
            updateConfig();
        } catch (Exception e) {
            // Any failing step stops the steps after it, is logged, and is rethrown unchecked; the
            // success message below is logged only when every step finished.
            logRes.logger().error("0003.0063", e);
            throw new RuntimeException(e);
        }
        logRes.logger().info("0300.0075");
    }

    /**
     * Creates one aliased index from a single mapping file: it returns early when the alias
     * already exists or the folder cannot be listed, and otherwise registers a template named
     * after the alias and then an index carrying that alias.
     */
    private void createIndex(String alias, String indexName, String folderName, String fileName, String aliases, String settings) {

        if (dataStoreClient.indexExists(alias)) {
            logRes.logger().debugString(() -> "alias already exists - " + alias);
            return;
        }

        // Mappings are versioned: the file is looked up in folderName/<ES major version>, so a
        // missing version folder makes listFiles return null and nothing is created.
        File mappingFolder = new File(BASEPATH + folderName, dataStoreClient.getESMajorVersion());
        try {
            File[] fileList = mappingFolder.listFiles();
            if (fileList == null) {
                return;
            }

            File file = new File(mappingFolder, fileName);
            if (!file.exists() || !file.canRead()) {
                logRes.logger().debugString(() -> "File - " + file.getAbsolutePath() + " not exists or not readable");
            }

            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(file);
            // Only the mappings object under _source is kept from the file; the rest of the
            // document is ignored.
            JsonNode mapping = jsonNode.at("/_source/mappings");

            // add _size enabled:true if mapper-size plugin installed
            boolean isPluginInstalled = dataStoreClient.isPluginInstalled("mapper-size");
            // When the mapper-size plugin is present, _size is enabled on the root mappings so the
            // template and the index both record document size.
            if (isPluginInstalled) {
                ObjectNode enableSizeNode = mapper.createObjectNode();
                enableSizeNode.put("enabled", true);
                ((ObjectNode) mapping).set("_size", enableSizeNode);
            }

            String mappingsStr = mapper.writeValueAsString(mapping);
            // The template is registered first, under the alias name, and the same mappings string
            // and settings are then used to create the concrete index.
            ElasticSearchUtils.createTemplate(alias, mappingsStr, settings, dataStoreClient, logRes.logger());

            dataStoreClient.createIndex(indexName, settings, mappingsStr, aliases);

        } catch (Exception e) {
            // Errors are logged and swallowed here, so a failed cache or log index does not stop
            // initialize from continuing.
            logRes.logger().errorStackTrace("Error while creating index for - " + indexName, e);
        }
    }

    private void createGatewayAnalyticsIndex() throws IOException, JSONException {
        File mappingsFolder = new File(BASEPATH + MAPPINGS_KEY, dataStoreClient.getESMajorVersion());
        // Passing a null type is what makes splitDocuments treat these files as index mapping
        // definitions instead of Kibana saved objects.
        listAllFiles(mappingsFolder, null);
    }

    /**
     * loads the visualization in to the kibana index
     */
    public void loadVisualization() throws IOException, JSONException {

        File visualizationFolder = new File(BASEPATH + VISUALIZATION_KEY, dataStoreClient.getESMajorVersion());
        listAllFiles(visualizationFolder, VISUALIZATION_KEY);

    }

    /**
     * loads the dashboards in to kibana index
     */
    public void loadDashboard() throws IOException, JSONException {

        File dashboardFolder = new File(BASEPATH + DASHBOARD_KEY, dataStoreClient.getESMajorVersion());
        listAllFiles(dashboardFolder, DASHBOARD_KEY);

    }

    /**
     * loads the search
     */
    public void loadSavedSearches() throws IOException, JSONException {

        File searchFolder = new File(BASEPATH + SEARCHES_KEY, dataStoreClient.getESMajorVersion());
        listAllFiles(searchFolder, SEARCHES_KEY);

    }

    /**
     * loads the index-pattern
     */
    public void loadIndexPatterns() throws IOException, JSONException {

        File indexPatternFolder = new File(BASEPATH + INDEX_PATTERN_KEY, dataStoreClient.getESMajorVersion());
        listAllFiles(indexPatternFolder, INDEX_PATTERN_KEY);
    }

    /**
     * updates the config index for default values of kibana
     */
    public void updateConfig() throws IOException, JSONException {

        File configFolder = new File(BASEPATH + CONFIG_KEY, dataStoreClient.getESMajorVersion());
        listAllFiles(configFolder, CONFIG_KEY);
    }

    /**
     * loops the folder to read all the files and parse each file as one JSON object.
     */
    public void listAllFiles(File folder, String type) throws IOException, JSONException {

        // Reused for every file; it is cleared before each file so content from one file never
        // leaks into the next.
        StringBuilder payload = new StringBuilder();
        File[] fileList = folder.listFiles();
        String bufferLine;
        if (fileList == null) {
            return;
        }
        for (File fileEntry : fileList) {
            if (!fileEntry.isDirectory()) {
                payload.setLength(0);
                try (InputStream is = new FileInputStream(fileEntry);
                     BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                    while ((bufferLine = bufferedReader.readLine()) != null) {
                        // Placeholder replacement is per line and uses the literal text, so a
                        // tenant id of "default" turns "gateway_{0}_analytics" into
                        // "gateway_default_analytics" before parsing.
                        if (bufferLine.contains("gateway_{0}")) {
                            bufferLine = bufferLine.replace("gateway_{0}", GATEWAY + tenantInfoProvider.getTenantId());
                        }
                        payload.append(bufferLine);
                    }

                    // Lines are appended with no separator, which keeps valid JSON intact; each
                    // file must hold one JSON object whose "key" array lists the documents.
                    JSONObject jsonObject = new JSONObject(payload.toString());

                    JSONArray dataArray = jsonObject.getJSONArray("key");
                    splitDocuments(type, dataArray);
                }
            }
        }
    }

    /**
     * With a non-null type, each document is written to the Kibana index by its _id; with a null
     * type, each document's _source.mappings is split into one index and template per mapping
     * name.
     */
    private void splitDocuments(String type, JSONArray documents) throws JSONException {

        // Checked once per file instead of once per mapping entry.
        boolean isPluginInstalled = dataStoreClient.isPluginInstalled("mapper-size");

        Map<String, Boolean> enableSizeNode = new HashMap<>();
        enableSizeNode.put("enabled", true);

        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.getJSONObject(i);
            // The type value itself is not forwarded; any non-null type leads to the same
            // createDocument call with an empty type.
            if (type != null) {
                createDocument("", document.getString("_id"), document.getJSONObject("_source").toString());
            } else {

                JSONObject source = document.getJSONObject("_source");
                JSONObject mappings = source.getJSONObject("mappings");

                JSONObject settings = null;
                // getJSONObject throws when settings are absent; that case is only logged, and
                // settings stay null so indices are created without settings.
                try {
                    settings = source.getJSONObject("settings");
                    // override default refresh interval for gateway index
                    if (settings != null) {
                        settings.put("index.refresh_interval", DEFAULT_REFRESH_INTERVAL);
                    }
                } catch (JSONException jsonEx) {
                    logRes.logger().debugString(() -> " Settings not available while initializing gateway analytics index for kibana. ES Version - " + dataStoreClient.getESMajorVersion());
                }

                // One document can describe several types; the same settings object is shared and
                // rewritten for each name in turn.
                JSONArray names = mappings.names();
                for (int j = 0; j < names.length(); j++) {
                    String nameStr = (String) names.get(j);
                    JSONObject typeMappings = mappings.getJSONObject(nameStr);
                    // add _size enabled:true if mapper-size plugin installed
                    if (isPluginInstalled) {
                        typeMappings.put("_size", enableSizeNode);
                    }
                    // Must run before the template and index are created, since both serialise the
                    // settings object as changed here.
                    updateIndexSettings(settings, "transactionalEvents".equals(nameStr));


                    String mapping = typeMappings == null ? null : typeMappings.toString();

                    // Example: tenant "default" and mapping name "transactionalEvents" give the
                    // template name "gateway_default_analytics_transactionalevents", which is the
                    // same alias createIndexWithMappings checks.
                    ElasticSearchUtils.createTemplate(getGatewayAnalyticsIndexForTenant() + "_" + nameStr.toLowerCase(), mapping, settings == null ? null : settings.toString(), dataStoreClient, logRes.logger());
                    createIndexWithMappings(nameStr, mapping, settings);
                }

            }
        }
    }

    /**
     * create document with the type, id and JSON payload
     */
    private void createDocument(String type, String id, String payload) {
        // A failed write is logged and skipped, so one bad saved object does not stop the rest of
        // the file; the debug line below is logged either way.
        try {
            dataStoreClient.createDocument(getKibanaIndexforTenant(), type, id, payload, false);
        } catch (Exception e) {
            logRes.logger().error("0300.9999", new Object[]{"Error while creating kibana document - " + id}, e);
        }
        logRes.logger().debug("0300.0074", new Object[]{id, type});
    }

    private String getKibanaIndexforTenant() {
        return KIBANA_INDEX;
    }

    private void createCacheStatisticsIndex() {
        // Example: tenant "default" gives the alias "gateway_default_cache_cachestatistics", which
        // the aliases JSON marks as the write index.
        String alias = GATEWAY + tenantInfoProvider.getTenantId() + "_cache_cachestatistics";
        String aliases = "{\"" + alias + "\" : {\"is_write_index\": true}}";

        // The alias is checked here and again inside createIndex; this index is created with null
        // settings and the false flag for the generated name, unlike the log index.
        if (!ElasticSearchUtils.checkAliasAlreadyExists(dataStoreClient, alias)) {
            createIndex(alias, ElasticSearchUtils.generateIndexName(alias, false), CACHE_MAPPINGS_DIR, "gateway_cache_mapping.json", aliases, null);
        }
    }

    private void createLogIndex() {
        String alias = GATEWAY + tenantInfoProvider.getTenantId() + "_log";

        String aliases = "{\"" + alias + "\" : {\"is_write_index\": true}}";
        // numberOfShards is concatenated as is, so setNumberOfShards must already have run when
        // initialize calls this.
        String settings = "{\"" + SETTING_SHARDS_COUNT + "\":\"" + numberOfShards + "\"}";

        if (!ElasticSearchUtils.checkAliasAlreadyExists(dataStoreClient, alias)) {
            createIndex(alias, ElasticSearchUtils.generateIndexName(alias, true), GATEWAY_LOG_MAPPINGS_DIR, "gateway_log_mapping.json", aliases, settings);
        }
        logRes.logger().debug("0300.0092", new Object[]{alias});
    }

    /**
     * Creates the per-type analytics index behind a write alias when the alias is new; when it
     * already exists, only the monitor attribute mapping may be patched in, and settings are left
     * unchanged.
     */
    private void createIndexWithMappings(String typeName, String mapping, JSONObject settings) {

        try {
            String aliasName = getGatewayAnalyticsIndexForTenant() + "_" + typeName.toLowerCase();

            if (!ElasticSearchUtils.checkAliasAlreadyExists(dataStoreClient, aliasName)) {
                String indexName = ElasticSearchUtils.generateIndexName(aliasName, true);
                String aliases = "{\"" + aliasName + "\" : {\"is_write_index\": true}}";
                String settingsStr = settings == null ? null : settings.toString();
                // The index gets a generated name, and the alias JSON makes the alias its write
                // index, so writes go through the alias.
                dataStoreClient.createIndex(indexName, settingsStr, mapping, aliases);
                logRes.logger().debug("0300.0092", new Object[]{getGatewayAnalyticsIndexForTenant()});
            } else {
                // For an existing alias, no new index is created; only monitorEvents can get a
                // mapping update, and every other type is left unchanged.
                updateMonitorAttributeMapping(typeName, mapping, aliasName);
                logRes.logger().debug("0300.0093", new Object[]{getGatewayAnalyticsIndexForTenant()});
            }
        } catch (Exception e) {
            logRes.logger().errorStackTrace("Error while creating index for - " + getGatewayAnalyticsIndexForTenant() + "_" + typeName.toLowerCase(), e);
        }
    }

    /*
        Adds the monitor attribute mapping to an existing monitor events index when it is missing.
     */
    private void updateMonitorAttributeMapping(String typeName, String mapping, String indexName) throws Exception {
        // Only the monitorEvents type is inspected; calls for any other type do nothing.
        if (MONITOR_EVENTS.equals(typeName)) {
            try {
                // Asks only for the monitorAttr field on the alias's current write index; a null
                // result means no mapping could be read, and the index is left unchanged.
                Map<String, Object> oldMappings = dataStoreClient.getFieldMappingForWriteIndex(indexName, new String[]{MONITOR_ATTR});
                if (oldMappings != null) {
                    logRes.logger().debugString(() -> "Monitor event index mapping - " + oldMappings);
                    // The full type mapping is sent only when monitorAttr is missing, so repeated
                    // startups do not update an index that already has it.
                    if (!oldMappings.containsKey(MONITOR_ATTR)) {
                        logRes.logger().debugString(() -> "Monitor attribute mapping is missing in Monitor event index - " + mapping);
                        dataStoreClient.updateMappings(indexName, mapping);
                        logRes.logger().debugString(() -> "Monitor attribute mapping is updated for Monitor event");
                    } else {
                        logRes.logger().debugString(() -> "Monitor attribute is already present in Monitor event");
                    }
                } else {
                    logRes.logger().debugString(() -> "Mapping not available for index name - " + indexName);
                }
            } catch (Exception ex) {
                String localizedMessage = logRes.getLocalizedMessage("0300.8889", new Object[]{"Error while updating mapping for index - " + indexName + ". Message - " + ex.getMessage()});
                logRes.logger().errorString(() -> localizedMessage);
                logRes.logger().debugStackTrace(() -> localizedMessage, ex);
            }
        }
    }


    /**
     * Adjusts the shared settings object per mapping name: transactionalEvents gets the configured
     * shard count plus raised highlight-offset and field limits, and every other name gets one
     * shard.
     */
    private void updateIndexSettings(JSONObject settings, boolean isTransactionalEventsIndex) {

        // A document without settings was already left with null, so there is nothing to change.
        if (settings == null) return;

        try {
            if (isTransactionalEventsIndex) {
                // populate number_of_shards from the configured value.
                settings.put(SETTING_SHARDS_COUNT, numberOfShards);

                settings.put(SETTING_MAX_ANALYZED_OFFSET, MAX_ANALYZED_OFFSET);
                settings.put(SETTING_TOTAL_FIELDS_LIMIT, TOTAL_FIELDS_LIMIT);
            } else {
                // Because the same settings object is reused across names in one document,
                // removing these keys undoes values a preceding transactionalEvents entry put
                // there.
                settings.put(SETTING_SHARDS_COUNT, SHARD_SIZE_ONE);
                // removing overridden settings (if any).
                settings.remove(SETTING_MAX_ANALYZED_OFFSET);
                settings.remove(SETTING_TOTAL_FIELDS_LIMIT);
            }
        } catch (JSONException e) {
            logRes.logger().debugString(() -> "Error while populating index specific settings");
        }
    }

    /**
     * Example: tenant id "default" formats "gateway_{0}_analytics" into
     * "gateway_default_analytics".
     */
    private String getGatewayAnalyticsIndexForTenant() {
        return MessageFormat.format(GATEWAY_ANALYTICS_INDEX, tenantInfoProvider.getTenantId());
    }

}
