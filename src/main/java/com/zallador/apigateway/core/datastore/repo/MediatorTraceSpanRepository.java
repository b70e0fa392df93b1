package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.tracer.MediatorTraceSpan;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

import java.io.IOException;

/**
 * Dedicated repository to capture trace spans
 */
public class MediatorTraceSpanRepository extends GatewayElasticsearchRepository<MediatorTraceSpan> {

    //Spring bean mapping name
    public static final String BEAN_NAME = "mediatorTraceSpanRepository";

    /**
     * Deletes the documents matching the query.
     *
     * @param query the delete query
     * @return the data store response, or an empty string on failure
     */
    public String purgeQuery(String query) {
        try {
            // Deletes by tenant index and typeName, the same call as the audit-log purge.
            return getDataStoreClient()
                    .deleteDocuments(tenantIndexName, typeName, query, true, true);
        } catch (IOException e) {
            logger.error("0300.9999", new Object[]{
                    "Error while executing purge query index - " + tenantIndexName + ", type - " + typeName
                            + ". Message - " + e.getMessage()},
                    e);
            // Callers must check for this empty string, since the IOException is only logged.
            return "";
        }
    }
}
