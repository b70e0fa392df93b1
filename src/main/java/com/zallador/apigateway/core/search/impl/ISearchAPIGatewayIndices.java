/*
 * Contract for finding typed records by column list, regex filter, start offset, page size, schema
 * name and sort order.
 */
package com.zallador.apigateway.core.search.impl;

import com.zallador.apigateway.core.datastore.RegexQueryFilter;

import java.util.List;

import org.elasticsearch.search.sort.SortOrder;

public interface ISearchAPIGatewayIndices<T> {

    public List<T> findRecords(String[] fields, RegexQueryFilter filter, int from,
                               int size, String schemaName, SortOrder sortOrder);

}
