/*
 * Sums the totalCount field of license metric documents for one month, optionally narrowed to one
 * API, with an Elasticsearch sum aggregation named "agg". Both queries build the same request
 * shape and share getAggregationValue to turn the result into a long. fetchUsageOfCurrentMonth
 * only derives the month key from the clock and delegates.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.license.LicenseMetrics;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.SumAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class LicenseMetricsRepository extends GatewayElasticsearchRepository<LicenseMetrics> {

    public long fetchUsageOfCurrentMonth() {

        Date date = new Date();
        // The month is taken in the server's default time zone, so near a month boundary the key
        // depends on where the gateway runs.
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        // The key is month then year with no zero padding, so the third month gives "3/" plus the
        // four-digit year; stored monthAndYear values must use this exact form to match.
        return fetchUsageOfMonth(localDate.getMonthValue() + "/" + localDate.getYear());

    }

    /**
     * Both conditions must hold, so only documents for that API in that month are summed.
     */
    public long fetchAPIUsageCountForMonth(String monthAndYear, String apiId) {
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        boolQuery = boolQuery.must(QueryBuilders.matchQuery("monthAndYear", monthAndYear))
                .must(QueryBuilders.matchQuery("apiId", apiId));

        SumAggregationBuilder aggregation = AggregationBuilders.sum("agg").field("totalCount");

        SearchSourceBuilder searchRequest = new SearchSourceBuilder();
        searchRequest.query(boolQuery);
        searchRequest.aggregation(aggregation);

        return getAggregationValue(searchRequest);
    }

    public long fetchUsageOfMonth(String monthAndYear) {
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        boolQuery = boolQuery.must(QueryBuilders.matchQuery("monthAndYear", monthAndYear));

        SumAggregationBuilder aggregation = AggregationBuilders.sum("agg").field("totalCount");

        SearchSourceBuilder searchRequest = new SearchSourceBuilder();
        searchRequest.query(boolQuery);
        searchRequest.aggregation(aggregation);

        return getAggregationValue(searchRequest);
    }


    private long getAggregationValue(SearchSourceBuilder searchRequest) {
        try {
            Map<String, Object> aggregations = esClient.aggregations(tenantIndexName, typeName, searchRequest);
            // The sum comes back as a double in the result map; it is parsed from its text and
            // truncated toward zero, so 1234.0 becomes 1234.
            return Double.valueOf(((Map) aggregations.get("agg")).get("value").toString()).longValue();

        } catch (IOException e) {
            logger.error("0300.9999", new Object[]{"Error while retrieving aggergation value index - " + tenantIndexName + ", " +
                    "type - " + typeName + " . Message - " + e.getMessage()}, e);
            // A failed call yields 0, the same value as a month with no usage.
            return 0;
        }
    }

}
