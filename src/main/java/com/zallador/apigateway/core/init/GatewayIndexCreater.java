/*
 * Creates or updates one Elasticsearch index per gateway document type for the current tenant at
 * migration time. init rejects a gateway cluster whose major version is below 7. It collects types
 * from Document-annotated classes whose index is gateway_{0}, and reads per-type field mappings
 * from JSON files in a folder named by the ES major version, merging each into the shared
 * gatewayfields mapping. For each type it picks a client: the analytics store is used only for
 * trace span types, and only when it is enabled. It then either creates an index, write alias and
 * template, or syncs max_regex_length and the field mappings. Finally it records the gateway
 * version and raises the clusters' scroll context limit.
 */
package com.zallador.apigateway.core.init;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticSearchUtils;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.GatewayDataStoreClient;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.Version;
import org.reflections.Reflections;
import org.springframework.beans.factory.annotation.Autowired;

public class GatewayIndexCreater implements MigrationInitializer {
    /**
     * Removed from the discovered types in init, so no index is created for it here.
     */
    public static final String DASHBOARD = "dashboard";
    /**
     * Serves both as the threshold below which the cluster setting is raised and as the value
     * written.
     */
    protected static final int MAX_OPEN_SEARCH_SCROLL_CONTEXT = 10000;
    /**
     * Both %d placeholders receive the same limit, so the persistent and transient settings match.
     */
    protected static String maxOpenScrollContextForElasticSearch = "{\n" + "\"persistent\" : {\n"
            + "\"search.max_open_scroll_context\": %d\n" + "    },\n" + "\"transient\": {\n"
            + "\"search.max_open_scroll_context\": %d\n" + "}\n" + "}";

    private static final String BEAN_CONFIG_PATH = BeanConfigUtil.getInstance().getPackageConfigPath();
    /**
     * Mapping files are read from a subfolder of this path named after the ES major version, for
     * example .../type-mappings/7.
     */
    private static final String BASEPATH =BEAN_CONFIG_PATH + "/resources/type-mappings/";

    /**
     * Also compared with Document.indexName in findESTypes; a type is picked only when its
     * annotation holds exactly this unformatted pattern.
     */
    public static final String GATEWAY_INDEX = "gateway_{0}";
    private static final String MAX_FIELD_LIMIT = "5000000";
    private static final String MAX_FIELD_DEPTH = "200";

    /**
     * Default max_regex_length, used while the tenant's configurations index does not exist yet.
     */
    private static final String MAX_REGEX_DEPTH = "37000";
    /**
     * JSON pointer to a mapping's properties object.
     */
    private static final String POINTER_PROPERTIES = "/properties";
    private static final int ES_Major_Version = 7;
    /**
     * Lowercase type names routed to the analytics store when that store is in use.
     */
    private static final List<String> TRACE_SPANS_TYPES =  Arrays.asList("mediatortracespan", "requestresponsetracespans","serverlogtracespans");

    private final ObjectMapper objectMapper = new ObjectMapper();
    // API Gateway environment
    private ElasticsearchClient esClient;
    // API Analytics environment
    private AnalyticsDataStoreClient analyticsDataStoreClient;
    /**
     * A field, not a local: after the type loop it still holds the client chosen for the last type
     * iterated. The version document and scroll settings do not use that client.
     */
    private GatewayDataStoreClient dataStoreClient;

    @Autowired
    private TenantInfoProvider tenantInfoProvider;
    private static final String ANALYZER_NAME = "not_analyzed_ignorecase";

    @Override
    public void initialize() throws Exception {
        this.init();
    }

    @Override
    public void setEsClient(ElasticsearchClient esClient) {
        this.esClient = esClient;
    }

    @Override
    public void setAnalyticsDataStoreClient(AnalyticsDataStoreClient analyticsDataStoreClient) {
        this.analyticsDataStoreClient = analyticsDataStoreClient;
    }

    @Override
    public void setTenantInfo(TenantInfoProvider tenantInfo) {
        this.tenantInfoProvider = tenantInfo;
    }

    private static final ILoggingResources logRes = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(GatewayIndexCreater.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    protected static ILogger getLogger() {
        return logRes.logger();
    }

    public void init() {
        // Startup fails for a major version below 7. Only esClient is checked.
        Version version = Version.fromString(esClient.getESVersion());
        if (version.major < ES_Major_Version) {
            getLogger().errorString(() -> "API Gateway does not support ES version < "+ES_Major_Version);
            throw new IllegalArgumentException("API Gateway does not support ES version < "+ES_Major_Version);
        }
        Map<String, Integer> esTypes = findESTypes();
        esTypes.remove(DASHBOARD);
        String gatewayIndexForTenant = getGatewayIndexForTenant();

        File folder = new File(BASEPATH + File.separator + esClient.getESMajorVersion());
        Set<String> typeWithMappings = new HashSet<>();
        // Collects the type names that have their own mapping file, such as apis for apis.json;
        // readFieldMapping uses this set to skip types without a file.
        Arrays.stream(folder.listFiles()).forEach(file -> typeWithMappings.add(getTypeName(file.getName())));

        // Passing a null set skips the existence check, so the shared gatewayfields.json is always
        // read.
        String commonFieldsMappingStr = readFieldMapping(folder, "gatewayfields", "gatewayfields", null);
        // Only this result decides whether _size goes into the mapping; the analytics check below
        // only logs a warning.
        boolean isMapperInstalled = esClient.isPluginInstalled("mapper-size");
        if (analyticsDataStoreClient != null) {
            boolean isMapperInstalledInAnalyticDataStore = (analyticsDataStoreClient.isUseAnalyticsDataStoreClient())?
                    analyticsDataStoreClient.isPluginInstalled("mapper-size") : true;
            if (!isMapperInstalledInAnalyticDataStore) {
                getLogger().warnString("Mapper size plugin is not installed in Analytics Data Store. It's recommended to install this plugin to avoid heap based errors during the archive operation");
            }
        }

        /**
         * Enable the _size field of the common mapping if the mapper-size plugin is installed
         */
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode enableSizeNode = mapper.createObjectNode();
        enableSizeNode.put("enabled", true);
        if (!isMapperInstalled) {
            getLogger().warnString("Mapper size plugin is not installed. It's recommended to install this plugin to avoid heap based errors during the archive operation");
        } else {
            // Splices _size in by dropping the first character, which must be the opening brace;
            // for example, {"properties":{...}} becomes {"_size": {"enabled": true},
            // "properties":{...}}.
            commonFieldsMappingStr = "{\"_size\": {\"enabled\": true}, " + commonFieldsMappingStr.substring(1);
        }
        // Once gateway_<tenant>_configurations exists, the value comes from the extended
        // configuration property; before that, the 37000 default applies.
        String maxRegexLengthInSearchQuery = (ElasticSearchUtils.checkIndexAlreadyExists(
                esClient, gatewayIndexForTenant + "_configurations"))
                ? (String) BaseUtils.getConfigurationPropertyValue("extended",
                "maxRegexLengthInSearchQuery")
                : MAX_REGEX_DEPTH;
        // Shared settings template. Its two %s receive each type's shard count and the max regex
        // length. The analyzer lowercases whole values and truncates tokens to 32766 characters.
        String settings = "{\n" 
                + "\t\"analysis\":{\n"
                + "\"filter\" : {\"truncate_max\" : {\"type\" : \"truncate\",\"length\" : 32766}}," 
                + "\t\t\"analyzer\":{\n"
                + "\t\t\t\""
                + ANALYZER_NAME
                + "\":{\n"
                + "\t\t\t\t\"type\":\"custom\",\n"
                + "\t\t\t\t\"tokenizer\":\"keyword\",\n"
                + "\t\t\t\t\"filter\":[\"lowercase\", \"truncate_max\"]\n"
                + "\t\t\t}\n" + "\t\t}\n"  + "\t},\n"
                + "\t\"number_of_shards\":\"%s\",\n" + "\t\"mapping\": {\n"
                + "\t\t\"total_fields\": {\n" + "\t\t\t\"limit\": \""
                + MAX_FIELD_LIMIT
                + "\"\n"
                + "\t\t},\n"
                + "\t\t\"depth\": {\n"
                + "\t\t\t\"limit\": \""
                + MAX_FIELD_DEPTH
                + "\"\n"
                + "\t\t}\n"
                + "\t},\n"
                + "\t\"max_regex_length\": \"%s\"   \n"
                + "}";

        // Each entry maps a type name to the shard count from its Document annotation.
        for (Map.Entry<String, Integer> type : esTypes.entrySet()) {
            // Reset on every pass, so a type that follows a trace span type goes back to the
            // gateway client.
            dataStoreClient = esClient;
            if(analyticsDataStoreClient != null && analyticsDataStoreClient.isUseAnalyticsDataStoreClient()
                && TRACE_SPANS_TYPES.contains(type.getKey().toLowerCase())) {
                dataStoreClient = analyticsDataStoreClient;
            }

            // For example, tenant default and type MediatorTraceSpan give the alias
            // gateway_default_mediatortracespan.
            String gatewayAlias = gatewayIndexForTenant + "_" + type.getKey().toLowerCase();
            // Returns null for a type without its own file; buildIndexMapping then uses the shared
            // mapping alone.
            String fieldsMappingStr = readFieldMapping(folder, type.getKey(), gatewayAlias, typeWithMappings);
            String mapping = buildIndexMapping(fieldsMappingStr, commonFieldsMappingStr);
            String typeSettings = String.format(settings, type.getValue(), maxRegexLengthInSearchQuery);
            String aliases = "{\"" + gatewayAlias + "\" : {\"is_write_index\": true}}";

            // The check is on the alias because the physical index name produced by
            // generateIndexName differs from it.
            if (!ElasticSearchUtils.checkAliasAlreadyExists(dataStoreClient, gatewayAlias) ) {
                // create the index if it doesn't exist
                String gatewayIndex  = ElasticSearchUtils.generateIndexName(gatewayAlias, false);

                try {
                    // The template is registered only when createIndex reports success, so a
                    // failed creation leaves no template behind.
                    boolean indexCreated = ElasticSearchUtils.createIndex(dataStoreClient, gatewayIndex, typeSettings, mapping, aliases);

                    if(indexCreated) {
                        getLogger().info("0300.0177", new Object[] { gatewayIndex + " created successfully" });
                        ElasticSearchUtils.createTemplate(gatewayAlias,  mapping, typeSettings, dataStoreClient, logRes.logger());
                    }
                } catch (Exception e) {
                    // A failure is logged as an error; the loop moves on to the next type.
                    getLogger().error("0300.0093", new Object[] { gatewayIndex }, e);
                }
            } else if(maxRegexLengthInSearchQuery != null) {
                // update max_regex_length in case it has changed
                try {
                    // Settings are read through the alias. The cast expects an "index" map that
                    // holds max_regex_length as a string.
                    Map<String, Object> indexSettings = ElasticSearchUtils.getIndexSettings(dataStoreClient, gatewayAlias);
                    String maxRegexLength = (String) ((HashMap) indexSettings.get("index")).get("max_regex_length");

                    // A plain string comparison: a configured "37000" against a stored "37000"
                    // triggers no update.
                    if(!maxRegexLengthInSearchQuery.equals(maxRegexLength)) {
                        updateMaxRegexLength(dataStoreClient, gatewayAlias, maxRegexLengthInSearchQuery);
                        // The template is rewritten along with the live setting, so indices later
                        // created from the template carry the new value.
                        ElasticSearchUtils.createTemplate(gatewayAlias,  mapping, typeSettings, dataStoreClient, logRes.logger());
                    }
                } catch (IOException e) {
                    // Only IOException is caught here, at debug level, and the field mapping
                    // update below still runs.
                    getLogger().debugString(() -> "Error while reading the settings for index : " + gatewayIndexForTenant);
                }

                // Runs for every existing alias, whether or not the settings changed;
                // fieldsMappingStr is null for types without a file.
                ElasticSearchUtils.updateFieldsMapping(dataStoreClient, fieldsMappingStr, gatewayAlias);
            }
        }

        try {
            // Read from a JVM system property; when it is absent or empty, only a warning is
            // logged.
            String apiGwVersion = System.getProperty("APIGatewayVersion");
            if(CollectionUtils.neitherNullNorEmpty(apiGwVersion)) {
                String docPayload = String.format("{\"%s\":\"%s\"}", "apiGWSystemVersion", apiGwVersion);
                // Gives gateway_<tenant>_internalsettings, since the type name is lowercased.
                String internalsettingsAlias = getGatewayIndexForTenant() + "_" + "internalSettings".toLowerCase();
                if(!ElasticSearchUtils.checkAliasAlreadyExists(esClient, internalsettingsAlias) ) {
                    String internalsettingsIndex  = ElasticSearchUtils.generateIndexName(internalsettingsAlias, false);
                    String aliases = "{\"" + internalsettingsAlias + "\" : {\"is_write_index\": true}}";
                    // Created with no settings and no mapping, only the write alias.
                    esClient.createIndex(internalsettingsIndex, null, null, aliases);
                }
                // Runs whether or not the index was just created, with a payload such as
                // {"apiGWSystemVersion":"<value>"} under the id apiGatewayVersion.
                esClient.createDocument(getGatewayIndexForTenant(), "internalSettings",
                        "apiGatewayVersion", docPayload, false);
            }else {
                getLogger().warn("0300.0177", new Object[]{"API gateway version is not available."});
            }
        } catch (Exception ex) {
            // Any failure in the version step is downgraded to a warning, so the scroll context
            // update below still runs.
            getLogger().warn("0300.9999", new Object[] { "Error while updating API gateway version" }, ex);
        }

        // Applies to the gateway store, and to the analytics store when it is in use.
        updateOpenMaxScrollContext(esClient);
        if (analyticsDataStoreClient != null && analyticsDataStoreClient.isUseAnalyticsDataStoreClient()) {
            updateOpenMaxScrollContext(analyticsDataStoreClient);
        }

    }

    /**
     * Writes the limit when the persistent setting is absent, below 10000, or unreadable, because
     * the flag starts true and the catch leaves it true. For example, 500 triggers a write; 10000
     * does not.
     */
    private void updateOpenMaxScrollContext(GatewayDataStoreClient dataStoreClient) {
        boolean updateOpenScrollContext = true;
        try {
            String document = dataStoreClient.getDocument("_cluster", "settings");
            JsonNode jsonNode = CoreUtils
                    .getJsonNode(document, "/persistent/search/max_open_scroll_context");
            // A missing node leaves the flag true, so a cluster that never set the value gets it
            // written.
            if(!jsonNode.isMissingNode()) {
                String val = jsonNode.textValue();
                updateOpenScrollContext = (Integer.parseInt(val) < MAX_OPEN_SEARCH_SCROLL_CONTEXT);
            }
        } catch (Exception ex) {
            getLogger().warn("0300.9999", new Object[] {
                    "Error while reading cluster setting to find max open scroll context  -" + ex.getMessage() }, ex);
        }
        if(updateOpenScrollContext) {
            try {
                // Sends the settings body to /_cluster/settings using the "put" method; a failure
                // only logs a warning.
                dataStoreClient.createDocument("/_cluster/settings",
                        String.format(maxOpenScrollContextForElasticSearch, MAX_OPEN_SEARCH_SCROLL_CONTEXT,
                                MAX_OPEN_SEARCH_SCROLL_CONTEXT), "put");
            } catch (Exception ex) {
                getLogger().warn("0300.9999",
                        new Object[] { "Error while increasing max open scroll context for search" }, ex);
            }
        }
    }
    /**
     * Scans each listed package for Document-annotated classes. A later class with the same type
     * name overwrites the earlier shard count in the map.
     */
    private Map<String, Integer> findESTypes() {
        Map<String, Integer> esTypes = new HashMap<>();
        Arrays.asList(
                "com.zallador.apigateway.api.model",
                "com.zallador.apigateway.packages",
                "com.zallador.apigateway.approval.model",
                "com.zallador.apigateway.model",
                "com.zallador.apigateway.portalgateway.model",
                "com.zallador.apigateway.api.model.team",
                "com.zallador.apigateway.webhook"
        ).forEach(eachPackage -> {
            Set<Class<?>> typesAnnotatedWithDocument =
                    new Reflections(eachPackage).getTypesAnnotatedWith(Document.class);
            for (Class<?> aClass : typesAnnotatedWithDocument) {
                Document documentAnnotation = aClass.getAnnotation(Document.class);
                // Skips classes whose own getAnnotation returns null, even if the scan listed
                // them.
                if(documentAnnotation == null) {
                    continue;
                }
                String typeName = documentAnnotation.typeName();
                // Types with an empty typeName, or an index name other than the gateway pattern,
                // are ignored.
                if (GATEWAY_INDEX.equals(documentAnnotation.indexName()) && !typeName.isEmpty()) {
                    int numberOfShards = documentAnnotation.numberOfShards();
                    esTypes.put(typeName, numberOfShards);
                }
            }
        });
        return esTypes;
    }

    private String getGatewayIndexForTenant() {
        return MessageFormat.format(GATEWAY_INDEX, tenantInfoProvider.getTenantId());
    }

    /**
     * With a non-null set, returns null when the type has no file. A read error is logged and also
     * yields null instead of throwing.
     */
    private String readFieldMapping(File folder, String fileName, String gatewayIndex, Set<String> typeWithMappings) {
        if(typeWithMappings != null && !typeWithMappings.contains(fileName)) {
            return null;
        }

        File file = new File(folder, fileName + ".json");
        String fieldsMappingStr = null;
        try {
            fieldsMappingStr = FileUtils.readFileToString(file);
        } catch (Exception ex) {
            getLogger().error("0300.9999", new Object[] { "Error while reading the field mapping for index " + gatewayIndex });
        }
        return fieldsMappingStr;
    }

    private void updateMaxRegexLength(GatewayDataStoreClient dataStoreClient, String gatewayIndexForTenant, String maxRegexLengthInSearchQuery) {
        // The value is inserted unquoted; for example, "37000" gives {"index.max_regex_length":
        // 37000}. A failure is logged, not thrown.
        String payload = String.format("{\"index.max_regex_length\": %s}", maxRegexLengthInSearchQuery);
        try {
            dataStoreClient.updateSettings(gatewayIndexForTenant, payload);
        } catch (Exception e) {
            getLogger().error("0300.9999", new Object[]{"Error while setting the maximum regex length for index " + gatewayIndexForTenant}, e);
        }
    }

    private String getTypeName(String fileName) {
        // Strips the last .json; for example, apis.json gives apis.
        return fileName.substring(0, fileName.lastIndexOf(".json"));
    }

    /**
     * Merges the type's properties into a fresh parse of the shared mapping, and a type field
     * overrides a shared field with the same key. Only the type file's properties object is used,
     * so its other top-level keys are dropped. The shared mapping is returned as-is when the type
     * mapping is empty or has no properties object, and null on a JSON error.
     */
    private String buildIndexMapping(String fieldsMappingStr, String commonFieldsMappingStr) {
        try {
            if(StringUtils.isEmpty(fieldsMappingStr)) {
                return commonFieldsMappingStr;
            }

            JsonNode mappingNode = objectMapper.readTree(fieldsMappingStr);
            JsonNode propertiesNode = mappingNode.at(POINTER_PROPERTIES);
            if(!propertiesNode.isObject()) {
                return commonFieldsMappingStr;
            }

            JsonNode commonFieldsMapping = objectMapper.readTree(commonFieldsMappingStr);
            // The cast requires the shared mapping to have a properties object. Re-parsing it on
            // each call keeps one type's fields out of another type's mapping.
            ObjectNode commonPropertiesNode = (ObjectNode) commonFieldsMapping.at(POINTER_PROPERTIES);
            propertiesNode.fields().forEachRemaining(entry -> commonPropertiesNode.set(entry.getKey(), entry.getValue()));
            return objectMapper.writeValueAsString(commonFieldsMapping);
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
