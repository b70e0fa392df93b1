package com.zallador.apigateway.is.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.PackageState;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;

class StartupTest {

    @Test
    void startStopsAtTheLicenceCheck() throws Exception {
        PackageState state = GatewayStart.packageState();
        assertFalse(state.isLoaded());
        assertEquals(List.of("apigateway:startup: License supplied is not a valid API Gateway license"), state.getErrors());
        // The start leaves the data store's indices, the licence and audit ones included.
        ElasticsearchClient store = BeanConfigUtil.getInstance().getBean("elasticSearchClient");
        for (String index : List.of("gateway_main_apis", "gateway_main_license_licensemetrics", "gateway_main_audit_auditlogs")) {
            assertTrue(store.indexExists(index), index);
        }
    }

    @Test
    void initializersRunBehindTheLicenceCheck() throws Exception {
        GatewayStart.behindLicenceCheck();
        // The default assets the initializers create.
        ElasticsearchClient store = BeanConfigUtil.getInstance().getBean("elasticSearchClient");
        assertTrue(store.documentExists("gateway_main_aliases", "_doc", "local"));
        // The system cache configuration, as ConfigurationInitializer leaves it: access profiles fully cached.
        ConfigurationManager configs = BeanConfigUtil.getInstance().getBean("configManager");
        List<Map<String, Object>> caches = (List<Map<String, Object>>) configs.getConfiguration("cache").getProperties()
                .get("gatewayCacheConfigList");
        assertEquals("ACCESS_PROFILESCache", caches.get(0).get("cacheName"));
        assertEquals(100, caches.get(0).get("cacheSizeInPercent"));
    }
}
