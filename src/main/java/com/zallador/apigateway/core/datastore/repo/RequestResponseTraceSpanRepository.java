/*
 * Repository for request/response trace spans that can delete spans matching a query from the
 * tenant index and this repository's type.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.tracer.RequestResponseTraceSpan;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class RequestResponseTraceSpanRepository extends GatewayElasticsearchRepository<RequestResponseTraceSpan> {
    public static final String BEAN_NAME = "requestResponseTraceSpanRepository";

    public String purgeQuery(String query) {
        // Any exception is logged twice, once as an error and once through debugStackTrace with
        // the query text, and an empty string is returned in place of the client's result.
        try {
            return getDataStoreClient().deleteDocuments(tenantIndexName, typeName, query, true, true);
        } catch (Exception e) {
            logger.error("0300.9999", new Object[]{"Error while executing purge query index - " + tenantIndexName + ", type - " + typeName + ". Message - " + e.getMessage()}, e);
            logger.debugStackTrace(() -> "Error while purging tenantIndexName : " + tenantIndexName
                + " typeName : " + typeName + " Query : " + query + " Error message : " + e.getMessage(), e);
            return "";
        }
    }
}
