/*
 * Creates the per-tenant audit log index in Elasticsearch at migration time, but only when its
 * alias does not exist yet. The setters supply the gateway client, an optional analytics client,
 * the tenant provider and the shard count before initialize runs init. init picks the analytics
 * store when it is enabled and the gateway client otherwise, then builds the alias name from the
 * tenant id. It registers a template under that alias and creates a write index behind it. When
 * the alias already exists, nothing is changed.
 */
package com.zallador.apigateway.core.init;

import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticSearchUtils;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.GatewayDataStoreClient;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.io.IOException;
import java.text.MessageFormat;

import org.springframework.beans.factory.annotation.Autowired;

public class GatewayAuditIndexCreator implements MigrationInitializer {

    private static final ILoggingResources logRes = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(GatewayAuditIndexCreator.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * MessageFormat pattern filled with the tenant id, "audit" and "auditlogs"; for example,
     * tenant default gives gateway_default_audit_auditlogs.
     */
    private static final String GATEWAY_AUDIT_INDEX = "gateway_{0}_{1}_{2}";
    private static final String AUDIT = "audit";
    private static final String AUDIT_TYPE = "auditlogs";
    /**
     * Placed unquoted into highlight.max_analyzed_offset in the index settings.
     */
    private static final String MAX_ANALYZED_OFFSET = "50000000";

    /**
     * Body of the mapping's properties object, spliced in by createIdMapping. payload is text with
     * indexing off, creationDate is an indexed date, and the other fields are keywords.
     */
    private static final String GATEWAY_AUDIT_PROPERTIES = "\"id\":{\"type\": \"keyword\"}," +
            "\"objectType\":{\"type\": \"keyword\",\"index\": true}," +
            "\"action\":{\"type\": \"keyword\",\"index\": true}," +
            "\"object\":{\"type\": \"keyword\",\"index\": true}," +
            "\"message\":{\"type\": \"keyword\",\"index\": true}," +
            "\"user\":{\"type\": \"keyword\",\"index\": true},\"sourceMachine\":{\"type\": \"keyword\",\"index\": true}," +
            "\"clientIPAddress\":{\"type\": \"keyword\",\"index\": true},\"payload\":{\"type\": \"text\",\"index\": false }," +
            "\"status\":{\"type\": \"keyword\",\"index\": true},\"creationDate\":{\"type\": \"date\",\"index\": true}";


    // API Gateway environment
    private ElasticsearchClient esClient;
    // API Analytics environment
    private AnalyticsDataStoreClient analyticsDataStoreClient;
    /**
     * Inserted between quotes into number_of_shards; it is only set through setNumberOfShards.
     */
    private String numberOfShards;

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

    @Override
    public void setNumberOfShards(String numberOfShards) {
        this.numberOfShards = numberOfShards;
    }

    public void init() {
        // The analytics client is used only when it is both present and enabled; in every other
        // case the gateway client is used.
        GatewayDataStoreClient dataStoreClient = (analyticsDataStoreClient != null && analyticsDataStoreClient.isUseAnalyticsDataStoreClient()) ? analyticsDataStoreClient : esClient;
        String aliasName = getGatewayAuditIndexForTenant();
        String indexName  = ElasticSearchUtils.generateIndexName(aliasName, true);
        // The check is on the alias, not on the physical index, so a rerun leaves an existing
        // audit index and its template untouched.
        if (!ElasticSearchUtils.checkAliasAlreadyExists(dataStoreClient, aliasName)) {
            String indexSettings = "{\n" +
                    "\t\"analysis\":{\n" +
                    "\t\t\"analyzer\":{\n" +
                    "\t\t\t\"" + ANALYZER_NAME + "\":{\n" +
                    "\t\t\t\t\"type\":\"custom\",\n" +
                    "\t\t\t\t\"tokenizer\":\"keyword\",\n" +
                    "\t\t\t\t\"filter\":[\"lowercase\"]\n" +
                    "\t\t\t}\n" +
                    "\t\t}\n" +
                    "\t},\n"+
                    "\"highlight\" : {"+
                    "\"max_analyzed_offset\" : " + MAX_ANALYZED_OFFSET + "}"+
                    ",\"number_of_shards\" : \"" + numberOfShards + "\"}";

            // The _size field is enabled only when the mapper-size plugin is reported on the
            // chosen store, not necessarily on the gateway client.
            String idMapping = createIdMapping(dataStoreClient.isPluginInstalled("mapper-size"));
            // The template is registered under the alias name before the index is created, with
            // the same settings and mapping.
            ElasticSearchUtils.createTemplate(aliasName, idMapping, indexSettings, dataStoreClient, logRes.logger());
            // Marks the new index as the write index for the alias, so writes through the alias
            // reach it.
            String aliases = "{\"" + aliasName + "\" : {\"is_write_index\": true}}";
            // create the index if it doesn't exist
            try {
                dataStoreClient.createIndex(indexName, indexSettings, idMapping, aliases);
                logRes.logger().debug("0300.0092", new Object[] { indexName });
            } catch (RuntimeException | IOException e) {
                logRes.logger().error("0300.9999",
                        new Object[] {"Error while creating the index " + indexName + ". Reason: "+ e.getMessage() });
            }
        }
    }

    private String getGatewayAuditIndexForTenant() {
        return MessageFormat.format(GATEWAY_AUDIT_INDEX, tenantInfoProvider.getTenantId(),
                AUDIT, AUDIT_TYPE);
    }

    private String createIdMapping(boolean isPluginInstalled) {
        // For example, with the plugin installed the result is {"_size": {"enabled": true},
        // "properties": {...audit fields...}}; without it, only the properties object is present.
        String propertyNotAnalyzedTemplate = "{" + (isPluginInstalled ? "\"_size\": {\"enabled\": true}, " : "") + "\"properties\": {%s}}";
        return String.format(propertyNotAnalyzedTemplate,
                GATEWAY_AUDIT_PROPERTIES);

    }
}
