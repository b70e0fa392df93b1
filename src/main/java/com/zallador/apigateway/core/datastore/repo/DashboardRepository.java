/*
 * Reads dashboard records through a query executor and keeps only dashboards that have saved
 * content. It fills in each kept dashboard's id, title and API-specific flag from that content.
 * findRecords hands populateDashboard a shared result list, which the callback appends to.
 * Failures are logged and surface as DataStoreException.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.dashboard.Dashboard;
import com.zallador.apigateway.core.datastore.DataStoreSearchResult;
import com.zallador.apigateway.core.datastore.ElasticSearchQueryExecutor;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.core.exceptions.DataStoreException;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dashboard repository, responsible to hold detail of Dash board of tenant
 */
public class DashboardRepository extends GatewayElasticsearchRepository<Dashboard> {

    /**
     * Dashboard Repo Bean
     */
    public static final String BEAN_NAME = "dashboardRepository";

    /**
     * Logging resources are registered under the base repository class, not this one.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(GatewayElasticsearchRepository.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    protected final ILogger log = LOG_RES.logger();

    @Override
    public List<Dashboard> findRecords(GatewayQuery.RootQuery<Dashboard> query) {
        try {
            List<Dashboard> result = new ArrayList<>();
            // The executor passes search results to the callback, so result is filled by
            // populateDashboard rather than by a return value.
            new ElasticSearchQueryExecutor<Dashboard>(this)
                    .execute(query, results -> this.populateDashboard(result, results));
            return result;
        } catch (DataStoreException dex) {
            log.info("0300.0014", new Object[] { tenantIndexName, typeName, dex.getMessage() });
            throw dex;
        } catch (RuntimeException e) {
            log.info("0300.0014", new Object[] { tenantIndexName, typeName, e.getMessage() });
            throw new DataStoreException(e);
        }
    }

    /**
     * Any failure is logged at debug and rethrown, so no partial result is returned as success.
     */
    private int populateDashboard(List<Dashboard> result, DataStoreSearchResult<Dashboard> results) {
        try {
            Map<String, Dashboard> entityMap = results.getEntityIDMap();
            for (Map.Entry<String, Dashboard> dashboardEntry : entityMap.entrySet()) {
                String dashboardKey = dashboardEntry.getKey();
                Dashboard dashboard = dashboardEntry.getValue();
                // Null entries, and dashboards with a null or empty content map, are skipped and
                // not added.
                if (dashboard != null) {
                    Map<String, Object> dashboardMap = dashboard.getDashboard();
                    if (dashboardMap != null && !dashboardMap.isEmpty()) {
                        // Needs kibanaSavedObjectMeta holding a string searchSourceJSON; if either
                        // is missing the call below fails, and the catch logs the failure and
                        // rethrows it.
                        LinkedHashMap map = (LinkedHashMap) dashboardMap.get("kibanaSavedObjectMeta");
                        // The id is the second colon-separated segment of the key: "dashboard:abc"
                        // gives "abc", "a:b:c" gives "b", and a key with no colon throws.
                        dashboard.setDashboardId(dashboardKey.split(":")[1]);
                        dashboard.setDashboardTitle((String) dashboardMap.get("title"));
                        // Marked API-specific when the search source text contains apiId anywhere.
                        dashboard
                                .setAPISpecificDashboard(((String) map.get("searchSourceJSON")).contains("apiId"));
                        result.add(dashboard);
                    }
                }
            }
        } catch (Exception exception) {
            LOG_RES.logger()
                    .debug("0300.0014", new Object[] { tenantIndexName, typeName, exception.getMessage() }, exception);
            // Rethrowing a caught Exception compiles here because the try body throws only
            // unchecked exceptions.
            throw exception;
        }
        // Counts all entities, including skipped ones.
        return results.getEntities().size();
    }
}
