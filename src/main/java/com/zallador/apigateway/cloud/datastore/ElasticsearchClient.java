/*
 * Holds one process-wide ElasticsearchClientImpl, built lazily from the metering configuration,
 * and pages through search results with the scroll API. getClient uses double-checked locking on a
 * volatile field. The private constructor only serves to assign that field as a side effect.
 * searchESDocuments runs a first search with a scroll timeout, then follows scroll ids and gathers
 * entities until a page is empty or carries no scroll id.
 */
package com.zallador.apigateway.cloud.datastore;

import com.zallador.apigateway.cloud.metering.utils.APIGConfigurations;
import com.zallador.apigateway.cloud.metering.utils.MeteringUtils;
import com.zallador.apigateway.core.datastore.DataStoreSearchResult;
import com.zallador.apigateway.core.datastore.ElasticSearchConfiguration;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public final class ElasticsearchClient {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ElasticsearchClient.class,
                                                                             ILoggerProvider.LoggingFacility.ADMINISTRATION);

    /**
     * The field is volatile so that any thread seeing a non-null value also sees a fully built
     * client under the double-checked locking in getClient.
     */
    private static volatile ElasticsearchClientImpl esImpl = null;

    /**
     * Failures during setup are only traced, so esImpl stays null and getClient returns null; the
     * next call to getClient tries again.
     */
    private ElasticsearchClient(final APIGConfigurations config) {

        try {
            if (esImpl == null) {
                ElasticSearchConfiguration esConfig = ElasticSearchConfigurationBuilder.buildConfig(config);
                esImpl = new ElasticsearchClientImpl(esConfig.getHosts(), esConfig);
            }
        } catch (Exception e) {
            LOG_RES.logger().traceString("Error initializing connection: " + e.getMessage());
        }

    }

    public static ElasticsearchClientImpl getClient() {

        // The first check without a lock keeps the common path lock-free, and the second check
        // under the lock stops two threads from both building a client.
        if (esImpl == null) {
            synchronized (ElasticsearchClient.class) {
                if (esImpl == null) {
                    new ElasticsearchClient(MeteringUtils.getApigConfigurations());
                }
            }
        }
        return esImpl;

    }

    // this method will deal with scroll here, checking if scroll id is present
    public static <T> List<T> searchESDocuments(ElasticsearchClientImpl esClient, String gatewayESIndex, String type,
        GatewayQuery.RootQuery<T> rootQuery, Class<T> entityClass, Integer size) throws Exception {
        // The same timeout is passed to the first search and to every scroll call.
        long scrollTimeout = 60000; // 60 seconds
        int totalProcessed = 0;

        DataStoreSearchResult<T> dataStoreSearchResult = esClient.searchDocuments(gatewayESIndex, type, rootQuery,
                                                                                  scrollTimeout, size, entityClass);
        List<T> entities = new ArrayList<>();

        // For example, pages of 100, 100, 50 and then 0 give 250 entities and a totalProcessed of
        // 250. The loop also stops early when a page carries no scroll id.
        while (dataStoreSearchResult.getCount() != 0) {
            int count = dataStoreSearchResult.getCount();
                entities.addAll(dataStoreSearchResult.getEntities());
                totalProcessed += count;
                //For the last set of documents there wont be scroll id , break if scrollId is null
                if (CollectionUtils.eitherNullOrEmpty(dataStoreSearchResult.getScrollId())) {
                    LOG_RES.logger().debugString("scroll ID is empty while searching doc for index = " + gatewayESIndex + " and entityClass = " + entityClass.getName());
                    break;
                }
                // The scroll id from the page just added fetches the next page.
                dataStoreSearchResult = esClient.scrollDocuments(dataStoreSearchResult.getScrollId(), scrollTimeout, entityClass);
        }
        LOG_RES.logger().debugString("type = " + entityClass.getName()+ "total count = " + totalProcessed);
        LOG_RES.logger().debugString("Number of records found = " + totalProcessed + " for given entity search - " + entityClass.getName());

        return entities;
    }
}
