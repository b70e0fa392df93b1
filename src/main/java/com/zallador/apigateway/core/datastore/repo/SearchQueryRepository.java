/*
 * Repository for SearchQuery records; it adds only a public bean name constant to the inherited
 * behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.searchQuery.SearchQuery;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class SearchQueryRepository extends GatewayElasticsearchRepository<SearchQuery> {
    public static final String BEAN_NAME = "searchQueryRepository";
}
