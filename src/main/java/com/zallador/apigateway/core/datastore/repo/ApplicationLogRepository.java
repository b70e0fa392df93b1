package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.ApplicationLog;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

import java.io.IOException;

/**
 * Dedicated repository to capture application logs
 */
public class ApplicationLogRepository extends GatewayElasticsearchRepository<ApplicationLog> {
    /**
     * Deletes the documents matching the query.
     *
     * @param query the delete query
     * @return the data store response, or an empty string on failure
     */
    public String purgeQuery(String query) {
        try {
            // This passes an empty type instead of typeName, unlike the audit-log and trace-span
            // purges.
            return getDataStoreClient()
                    .deleteDocuments(tenantIndexName, "", query, true, true);
        } catch (IOException e) {
            logger.error("0300.9999", new Object[]{
                    "Error while executing purge query index - " + tenantIndexName + ", type - " + typeName
                            + ". Message - " + e.getMessage()},
                    e);
            // Failure is reported as an empty string, not an exception, so callers must check for
            // it.
            return "";
        }
    }



}
