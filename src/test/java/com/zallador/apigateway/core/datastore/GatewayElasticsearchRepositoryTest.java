/*
 * Checks which client a repository's getDataStoreClient returns once it is given an analytics
 * client whose configuration enables the analytics store. The three listed licence repositories
 * must return that analytics client, while apiRepository must still return its own ES client. The
 * beans come from GatewayAPIRepositoryTest.loadBeans. Each repository's previous analytics client
 * is saved and put back in finally, because the repositories are shared beans that later tests
 * reuse.
 */
package com.zallador.apigateway.core.datastore;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.zallador.apigateway.core.datastore.repo.GatewayAPIRepositoryTest;
import com.zallador.pg.init.BeanConfigUtil;

import org.junit.jupiter.api.Test;

class GatewayElasticsearchRepositoryTest {

    /**
     * With the analytics store in use, runtime data (listed runtime types, and the licence types
     * kept on the licence index) goes to it; design-time assets stay on the gateway store.
     */
    @Test
    void routesRuntimeDataToAnalyticsStore() throws Exception {
        GatewayAPIRepositoryTest.loadBeans();
        AnalyticsDataStoreConfiguration config = new AnalyticsDataStoreConfiguration();
        config.setUseAnalyticsDataStore(true);
        AnalyticsDataStoreClientImpl analytics = new AnalyticsDataStoreClientImpl();
        analytics.setAnalyticsDataStoreConfiguration(config);
        String[] runtime = {"licenseNotificationCriteriaRepository", "licenseMonthlyAggregatedDetails", "licenseMetricsRepository"};
        for (String name : runtime) {
            GatewayElasticsearchRepository<?> repo = BeanConfigUtil.getInstance().getBean(name);
            AnalyticsDataStoreClient old = repo.getAnalyticsDataStoreClient();
            repo.setAnalyticsDataStoreClient(analytics);
            try {
                // The bean name is the failure message, so a failure shows which repository did
                // not switch.
                assertSame(analytics, repo.getDataStoreClient(), name);
            } finally {
                repo.setAnalyticsDataStoreClient(old);
            }
        }
        GatewayElasticsearchRepository<?> apis = BeanConfigUtil.getInstance().getBean("apiRepository");
        AnalyticsDataStoreClient old = apis.getAnalyticsDataStoreClient();
        apis.setAnalyticsDataStoreClient(analytics);
        try {
            // The API repository keeps its gateway client even with the analytics store enabled.
            assertSame(apis.getEsClient(), apis.getDataStoreClient());
        } finally {
            apis.setAnalyticsDataStoreClient(old);
        }
    }
}
