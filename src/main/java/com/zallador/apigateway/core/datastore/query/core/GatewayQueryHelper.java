/*
 * Builds a filter query and runs the given aggregations against it through the repository. Both
 * overloads use a match-all query when no regex filter is given. Otherwise they build a boolean
 * query from the filter and add not-exists clauses for the keys, using the same-named helper in
 * the parent query package. The second overload also joins in an ids query, so the aggregation
 * covers only the listed asset ids.
 */
package com.zallador.apigateway.core.datastore.query.core;

import com.zallador.apigateway.core.datastore.IGatewayElasticSearchRepository;
import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.search.aggregation.IAggregation;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.List;
import java.util.Map;

/**
 * Gateway query helper
 */
public class GatewayQueryHelper {

    public static Map<String, Object> aggregations(IGatewayElasticSearchRepository repository,
            RegexQueryFilter regexs, List<String> keys, List<IAggregation> aggregationList) {

        GatewayQuery.BaseQuery<Map<String, Object>> query;

        // A null filter puts the whole index in scope, and the keys are then ignored.
        if (regexs == null) {
            query = new GatewayQuery.MatchAllQuery.MatchAllQueryBuilder().build();
        } else {
            // Fully qualified because this class has the same simple name as the helper it calls.
            GatewayQuery.BooleanQuery.BooleanQueryBuilder
                    <GatewayQuery.BooleanQuery<Map<String, Object>>, Map<String, Object>> booleanQueryBuilder =
                    com.zallador.apigateway.core.datastore.query.GatewayQueryHelper.getBooleanQueryBuilder(regexs);
            // The returned builder replaces the local one and is the one that gets built.
            booleanQueryBuilder = com.zallador.apigateway.core.datastore.query.GatewayQueryHelper
                    .addNotExistsQuery(keys, booleanQueryBuilder);
            query = booleanQueryBuilder
                    .build();
        }

        // Wraps the query in a root query before handing it and the aggregation list to the
        // repository.
        return repository.aggregations(
                new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(query)
                        .build(),
                aggregationList);
    }

    /**
     * @param regexs null for the scope of all logs across the entire system
     * @param aggregationList the associated aggregation list
     * @return The aggregation of log entry
     */
    public static Map<String, Object> aggregations(IGatewayElasticSearchRepository repository,
            RegexQueryFilter regexs, List<String> keys, List<String> assetIds, List<IAggregation> aggregationList) {

        // Children added below are combined under an ANDQuery, so the ids clause narrows whatever
        // the first child selects.
        GatewayQuery.BooleanQuery.BooleanQueryBuilder
                <GatewayQuery.BooleanQuery<Map<String, Object>>, Map<String, Object>> andQueryBuilder =
                new GatewayQuery.BooleanQuery.BooleanQueryBuilder(new GatewayQuery.ANDQuery());
        if (regexs == null) {
            andQueryBuilder.withChild(new GatewayQuery.MatchAllQuery.MatchAllQueryBuilder().build());
        } else {
            GatewayQuery.BooleanQuery.BooleanQueryBuilder
                    <GatewayQuery.BooleanQuery<Map<String, Object>>, Map<String, Object>> queryBuilder =
                    com.zallador.apigateway.core.datastore.query.GatewayQueryHelper.getBooleanQueryBuilder(regexs);
            queryBuilder = com.zallador.apigateway.core.datastore.query.GatewayQueryHelper
                    .addNotExistsQuery(keys, queryBuilder);
            andQueryBuilder.withChild(queryBuilder.build());
        }

        // Added in both branches, so even a match-all scope is limited to these asset ids.
        andQueryBuilder.withChild(new GatewayQuery.IdsQuery.IdsQueryBuilder().withIds(assetIds).build());

        GatewayQuery.BaseQuery<Map<String, Object>> query = andQueryBuilder.build();

        return repository.aggregations(
                new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(query)
                        .build(),
                aggregationList);
    }

}
