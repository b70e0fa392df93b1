/*
 * Extends the generic gateway repository with two Elasticsearch-specific lookups: running
 * aggregations over a root query, and reading field mapping types.
 */
package com.zallador.apigateway.core.datastore;

import com.zallador.apigateway.core.search.aggregation.IAggregation;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.List;
import java.util.Map;

public interface IGatewayElasticSearchRepository<T> extends IGatewayRepository<T> {

    /**
     * The root query is typed to Map<String, Object> rather than T, so callers pass a map-typed
     * query even on a typed repository.
     */
    public Map<String, Object> aggregations(GatewayQuery.RootQuery<Map<String, Object>> rootQuery, List<IAggregation> aggregationList);

    /**
     * The mapping type of each field name, keyed by field name.
     */
    public Map<String, String> getMappingTypeForFields(String... fieldNames);
}
