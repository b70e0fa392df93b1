/*
 * Deletes documents that match a query from the tenant index, either for a given type or, by
 * default, for type *.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.purge.PurgeData;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

import java.io.IOException;

public class PurgeRepository extends GatewayElasticsearchRepository<PurgeData> {
    /**
     * The typeName parameter hides the inherited field of that name; on IOException the error is
     * logged and an empty string is returned.
     */
    public String purgeQuery(String query, String typeName) {
        try {
            return getDataStoreClient().deleteDocuments(tenantIndexName, typeName, query, true, true);
        } catch (IOException e) {
            logger.error("0300.9999", new Object[]{"Error while executing purge query index - " + tenantIndexName + ", type - " + typeName + ". Message - " + e.getMessage()}, e);
        }
        return "";
    }

    public String purgeQuery(String query) {
        return purgeQuery(query, "*");
    }
}
