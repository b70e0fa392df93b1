package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.event.GatewayAuditlogEvent;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

import java.io.IOException;

/**
 * Dedicated repository to capture audit logs.
 */
public class GatewayAuditlogRepository extends GatewayElasticsearchRepository<GatewayAuditlogEvent> {
    /**
     * Deletes the documents matching the query.
     *
     * @param query the delete query
     * @return the data store response, or an empty string on failure
     */
    public String purgeQuery(String query) {
        try {
            // IOException is logged and reported as an empty string instead of being thrown.
            return getDataStoreClient()
                    .deleteDocuments(tenantIndexName, typeName, query, true, true);
        } catch (IOException e) {
            logger.error("0300.9999", new Object[]{
                    "Error while executing purge query index - " + tenantIndexName + ", type - " + typeName
                            + ". Message - " + e.getMessage()},
                    e);
            // Callers must check for the empty string to detect a failed purge.
            return "";
        }
    }
}
