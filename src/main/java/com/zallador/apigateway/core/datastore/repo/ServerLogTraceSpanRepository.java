/*
 * Repository for server log trace spans that can delete spans matching a query from the tenant
 * index and this repository's type.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.tracer.ServerLogTraceSpan;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

import java.io.IOException;

public class ServerLogTraceSpanRepository extends GatewayElasticsearchRepository<ServerLogTraceSpan> {
    public static final String BEAN_NAME = "serverLogTraceSpanRepository";

    public String purgeQuery(String query) {
        try {
            // Only IOException is caught, logged and turned into an empty string; other exceptions
            // reach the caller.
            return getDataStoreClient().deleteDocuments(tenantIndexName, typeName, query, true, true);
        } catch (IOException e) {
            logger.error("0300.9999", new Object[]{"Error while executing purge query index - " + tenantIndexName + ", type - " + typeName + ". Message - " + e.getMessage()}, e);
        }
        return "";
    }
}
