/*
 * Creates, for the current tenant, one Elasticsearch index per license data type when that index
 * is missing. Each index name is built from the tenant id, "license" and the type. Each index gets
 * the shared analysis settings and a properties mapping taken from esTypesWithMappings. The client
 * must be supplied through setEsClient and a tenant provider by injection or setTenantInfo before
 * initialize runs init. Failures are logged per index, so one bad index does not stop the rest.
 */
package com.zallador.apigateway.core.init;

import com.google.common.collect.ImmutableMap;
import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticSearchUtils;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.text.MessageFormat;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class GatewayLicenseIndexCreator implements MigrationInitializer {

    private static final ILoggingResources logRes = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(GatewayLicenseIndexCreator.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * MessageFormat pattern filled with the tenant id and "license"; tenant "acme" gives
     * "gateway_acme_license", and init appends "_" plus a type such as "notifications".
     */
    private static final String GATEWAY_LICENSE_INDEX = "gateway_{0}_{1}";
    private static final String LICENSE = "license";

    /**
     * These type keys serve both as index-name suffixes and as keys of esTypesWithMappings.
     */
    private static final String LICENSE_METRICS_TYPE = "licensemetrics";
    private static final String NOTIFICATIONS_TYPE = "notifications";
    private static final String NOTIFICATION_CRITERIA_TYPE = "notificationcriteria";
    private static final String API_USAGE_DETAILS_TYPE = "apiusagedetails";
    private static final String MONTHLY_AGGREGATED_DETAILS_TYPE = "monthlyaggregateddetails";

    /**
     * Bare property entries without outer braces; init wraps them as {"properties": {...}}.
     * monthAndYear is a keyword, so it matches only the exact stored text, and totalCount is the
     * long field the metrics repository sums.
     */
    private static final String LICENSE_METRICS_PROPERTIES = "\"id\":{\"type\": \"keyword\"},"
            + "\"apiName\":{\"type\": \"keyword\",\"index\":true},"
            + "\"apiId\":{\"type\": \"keyword\",\"index\":true},"
            + "\"totalCount\":{\"type\": \"long\",\"index\":true},"
            + "\"monthAndYear\":{\"type\": \"keyword\",\"index\":true},"
            + "\"creationDate\":{\"type\": \"date\",\"index\":true}";

    /**
     * notifyAt is an integer here, the field whose maximum the notifications repository reads.
     */
    private static final String NOTIFICATIONS_PROPERTIES = "\"id\":{\"type\": \"keyword\"},"
            + "\"user\":{\"type\": \"keyword\",\"index\":true},"
            + "\"notificationType\":{\"type\": \"keyword\",\"index\":true},"
            + "\"currentUsage\":{\"type\": \"keyword\",\"index\":true},"
            + "\"currentUsagePercent\":{\"type\": \"keyword\",\"index\":true},"
            + "\"creationDate\":{\"type\": \"date\",\"index\":true},"
            + "\"notification\":{\"type\": \"keyword\",\"index\":true},"
            + "\"monthAndYear\":{\"type\": \"keyword\",\"index\":true},"
            + "\"notifyAt\":{\"type\": \"integer\",\"index\":true}";

    private static final String NOTIFICATION_CRITERIA_PROPERTIES = "\"id\":{\"type\": \"keyword\"},"
            + "\"user\":{\"type\": \"keyword\",\"index\":true},"
            + "\"notificationType\":{\"type\": \"keyword\",\"index\":true},"
            + "\"creationDate\":{\"type\": \"date\",\"index\":true},"
            + "\"email\":{\"type\": \"keyword\",\"index\":true},"
            + "\"defaultNotificationCriteria\":{\"type\": \"boolean\",\"index\":true},"
            + "\"notifyAt\":{\"type\": \"integer\",\"index\":true}";

    private static final String API_USAGE_DETAILS_PROPERTIES = "\"id\":{\"type\": \"keyword\"},"
            + "\"apiName\":{\"type\": \"keyword\",\"index\":true},"
            + "\"jan\":{\"type\": \"keyword\",\"index\":true},"
            + "\"feb\":{\"type\": \"keyword\",\"index\":true},"
            + "\"mar\":{\"type\": \"keyword\",\"index\":true},"
            + "\"apr\":{\"type\": \"keyword\",\"index\":true},"
            + "\"may\":{\"type\": \"keyword\",\"index\":true},"
            + "\"jun\":{\"type\": \"keyword\",\"index\":true},"
            + "\"jul\":{\"type\": \"keyword\",\"index\":true},"
            + "\"aug\":{\"type\": \"keyword\",\"index\":true},"
            + "\"sep\":{\"type\": \"keyword\",\"index\":true},"
            + "\"oct\":{\"type\": \"keyword\",\"index\":true},"
            + "\"nov\":{\"type\": \"keyword\",\"index\":true},"
            + "\"dec\":{\"type\": \"keyword\",\"index\":true},"
            + "\"yearAndMonth\":{\"type\": \"date\",\"index\":true},"
            + "\"year\":{\"type\": \"integer\",\"index\":true}";

    private static final String MONTHLY_AGGREGATED_DETAILS_PROPERTIES = "\"id\":{\"type\": \"keyword\"},"
            + "\"yearAndMonth\":{\"type\": \"date\",\"index\":true},"
            + "\"year\":{\"type\": \"integer\",\"index\":true},"
            + "\"totalUsage\":{\"type\": \"integer\",\"index\":true},"
            + "\"licenseLimit\":{\"type\": \"integer\",\"index\":true}";

    /**
     * Guava's ImmutableMap iterates in this insertion order, so indexes are created in the listed
     * order; a repeated key would fail when the class loads.
     */
    private static final ImmutableMap<String, String> esTypesWithMappings = ImmutableMap.of(
            LICENSE_METRICS_TYPE, LICENSE_METRICS_PROPERTIES,
            NOTIFICATIONS_TYPE, NOTIFICATIONS_PROPERTIES,
            NOTIFICATION_CRITERIA_TYPE, NOTIFICATION_CRITERIA_PROPERTIES,
            API_USAGE_DETAILS_TYPE, API_USAGE_DETAILS_PROPERTIES,
            MONTHLY_AGGREGATED_DETAILS_TYPE, MONTHLY_AGGREGATED_DETAILS_PROPERTIES
    );

    /**
     * Supplied through setEsClient and used both to check for and to create each index.
     */
    private ElasticsearchClient esClient;

    @Autowired
    private TenantInfoProvider tenantInfoProvider;


    /**
     * Runs the same work as init; exceptions inside the per-index loop are logged, not thrown.
     */
    @Override
    public void initialize() throws Exception {
        init();
    }

    @Override
    public void setEsClient(ElasticsearchClient esClient) {
        this.esClient = esClient;
    }

    /**
     * The license indexes are created in the gateway data store only, so the analytics client is
     * not used.
     */
    @Override
    public void setAnalyticsDataStoreClient(AnalyticsDataStoreClient analyticsDataStoreClient) {
    }

    @Override
    public void setTenantInfo(TenantInfoProvider tenantInfo) {
        this.tenantInfoProvider = tenantInfo;
    }

    public void init() {
        String propertyNotAnalyzedTemplate = "{\"properties\": {%s}}";
        // Defines an analyzer that keeps each value as a single token and lowercases it; the same
        // settings go to every index created here.
        String indexSettings = "{\n" +
                "\t\"analysis\":{\n" +
                "\t\t\"analyzer\":{\n" +
                "\t\t\t\"not_analyzed_ignorecase\":{\n" +
                "\t\t\t\t\"type\":\"custom\",\n" +
                "\t\t\t\t\"tokenizer\":\"keyword\",\n" +
                "\t\t\t\t\"filter\":[\"lowercase\"]\n" +
                "\t\t\t}\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}";
        // Computed once, outside the per-index try, so a missing tenant provider fails the whole
        // call.
        String gatewayIndexForTenant = getGatewayLicenseIndexForTenant();
        for (Map.Entry<String, String> entry : esTypesWithMappings.entrySet()) {
            String gatewayIndex = gatewayIndexForTenant + "_" + entry.getKey();
            try {
                // An existing index is left untouched, so edits to these mappings reach only
                // indexes created afterwards.
                boolean isIndexExists = ElasticSearchUtils.checkIndexAlreadyExists(esClient, gatewayIndex);
                if (!isIndexExists) {
                    String mapping;
                    mapping = String.format(propertyNotAnalyzedTemplate, entry.getValue());
                    //triggering index creation
                    boolean indexCreated = esClient.createIndex(gatewayIndex, indexSettings, mapping);
                    // The createIndex result is logged as is; a false result is not treated as an
                    // error.
                    logRes.logger().info("0300.9999", new Object[]{"Index " + gatewayIndex + " created " + indexCreated});
                }
            } catch (Exception e) {
                // After logging, the loop goes on with the next type.
                logRes.logger().error("0300.9999", new Object[]{"Error while creating the index " + gatewayIndex}, e);
            }
        }
    }

    private String getGatewayLicenseIndexForTenant() {
        return MessageFormat.format(GATEWAY_LICENSE_INDEX, tenantInfoProvider.getTenantId(), LICENSE);
    }
}
