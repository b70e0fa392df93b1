/*
 * Reads, clears and filters the notification documents kept for a tenant.
 * getRecentNotificationMark finds the highest notifyAt threshold recorded for a month with a max
 * aggregation, and reports 0 when nothing is found or the search fails. deleteAllNotifications
 * sends a match-all delete-by-query. getLatestNotification turns request-style parameters into a
 * regex filter and runs it through GatewayQueryHelper.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.license.Notifications;
import com.zallador.apigateway.core.datastore.ElasticSearchQueryBuilder;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.exceptions.DataStoreException;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Notification;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.MaxAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class LicenseNotificationsRepository extends GatewayElasticsearchRepository<Notifications> {

    /**
     * Text that a max aggregation reports as its value when no document matches; it is compared
     * case-insensitively and treated as no mark.
     */
    private static final String MAX_AGG_NO_RECORDS = "-Infinity";

    public long getRecentNotificationMark(String monthAndYear) {
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        boolQuery = boolQuery.must(QueryBuilders.matchQuery("monthAndYear", monthAndYear));

        MaxAggregationBuilder aggregation = AggregationBuilders.max("agg").field("notifyAt");

        SearchSourceBuilder searchRequest = new SearchSourceBuilder();
        searchRequest.query(boolQuery);
        searchRequest.aggregation(aggregation);

        try {
            Map<String, Object> aggregationResult =
                    esClient.aggregations(tenantIndexName, typeName, searchRequest);
            Object result = ((Map) aggregationResult.get("agg")).get("value");
            // With notifyAt values 50 and 80 in the month, the value is 80.0 and is returned as
            // 80; a null or "-Infinity" value gives 0.
            if (result != null && !(MAX_AGG_NO_RECORDS.equalsIgnoreCase(result.toString()))) {
                return Double.valueOf(result.toString()).longValue();
            }
            return 0;

        } catch (Exception ex) {
            logger.error("0300.9999", new Object[]{"Error while retrieving Recent Notification index - " + tenantIndexName + ", " +
                    "type - " + typeName + ". Message - " + ex.getMessage()}, ex);
            return 0;
        }
    }


    public void deleteAllNotifications() throws IOException {
        GatewayQuery.RootQuery.RootQueryBuilder<Notification> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
        GatewayQuery.RootQuery<Notification> deleteByQuery = rootQueryBuilder
                .withQuery(new GatewayQuery.MatchAllQuery())
                .build();
        // The match-all query is rendered to JSON and wrapped as the body {"query": ...}, so the
        // request body matches all documents.
        String payload = String.format("{\"query\" : %s }", ElasticSearchQueryBuilder.getQuery(deleteByQuery.getBaseQuery()).toString());
        esClient.deleteDocuments(tenantIndexName, typeName, payload);
    }

    /**
     * Each key's value array becomes a list, and the map is passed with the "and" mode to
     * CoreUtils.getRegexQueryFilter before the search runs.
     */
    public List<Notifications> getLatestNotification(Map<String, String[]> map) {
        try {
            Map<String, Object> queryFilter = new HashMap<>();
            for (Map.Entry<String, String[]> entry : map.entrySet()) {
                queryFilter.put(entry.getKey(), Arrays.asList(entry.getValue()));
            }
            return GatewayQueryHelper.findBasedOnTerm(this, CoreUtils.getRegexQueryFilter(queryFilter, "and"));
        } catch (Exception e) {
            // Any failure is rethrown wrapped in DataStoreException, which must be unchecked since
            // the method declares no exceptions.
            throw new DataStoreException(e);
        }
    }
}
