/*
 * Reads stored micro-gateway registrations in two ways: it counts those in one pool, or it lists
 * those that match exact field values, sorted by host. Each method builds a GatewayQuery from its
 * input and passes it to the inherited data store access, using the tenant index and type held by
 * the base repository.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.microgateway.MicroGatewayRegistrationInfo;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.List;
import java.util.Map;

public class MicroGatewayRegistrationInfoRepository extends GatewayElasticsearchRepository<MicroGatewayRegistrationInfo> {
    /**
     * Any exception from the count is logged and turned into 0, so a failed lookup looks the same
     * as an empty pool to the caller.
     */
    public long getCountOfMicroGWs(String poolName) {
        GatewayQuery.RootQuery<MicroGatewayRegistrationInfo> r = GatewayQueryHelper.getRootQuery(null, "microGatewayPoolName",
            poolName);

        try {
            return getDataStoreClient().count(tenantIndexName, typeName, r);
        } catch (Exception e) {
            logger.error("0300.9999", new Object[]{"Error while retrieving aggergation value index - " + tenantIndexName + ", type - " + typeName + " . Message - " + e.getMessage()}, e);
        }

        return 0L;
    }

    /**
     * Get Micro-Gateways based on the params provided.
     *
     * @param entries - Provide map of attributes as params for search, such as poolName
     * @return List of Micro gateways
     */
    public List<MicroGatewayRegistrationInfo> getMicroGWsBasedOnPoolname(Map<String, String> entries) {

        //Equality logic
        GatewayQuery.BooleanQuery.BooleanQueryBuilder<GatewayQuery.ANDQuery<MicroGatewayRegistrationInfo>, MicroGatewayRegistrationInfo> andQueryBuilder = new GatewayQuery.BooleanQuery.BooleanQueryBuilder<>(new GatewayQuery.ANDQuery<>());
        // Each map entry becomes one equals clause under the AND, so a record must match every
        // key; for example, {microGatewayPoolName=p1, host=h1} needs both to match.
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            andQueryBuilder.withChild(new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder<>(new GatewayQuery.EqualsQuery()).withValue(entry.getValue()).withKey(entry.getKey()).build());
        }

        return findRecords(new GatewayQuery.RootQuery.RootQueryBuilder<MicroGatewayRegistrationInfo>()
            .withSortBy(new GatewayQuery.SortBy("host", GatewayQuery.GatewaySortOrder.ASC))
            .withQuery(andQueryBuilder.build()).build());

    }
}
