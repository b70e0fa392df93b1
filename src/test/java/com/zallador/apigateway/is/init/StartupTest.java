/*
 * Checks the package start in this test JVM through GatewayStart. The first test sees the start
 * stop at the licence check with the data store's indices already made. The others first run the
 * startup initializers and the delayed refresh behind that check, then inspect what those leave
 * behind. GatewayStart keeps its started state in static fields, so every test here shares one
 * started server and one data store. A test that changes shared settings therefore restores them
 * in a finally block.
 */
package com.zallador.apigateway.is.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.PackageState;
import com.wm.util.Config;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.is.init.handler.KibanaInitializer;
import com.zallador.pg.init.BeanConfigUtil;

class StartupTest {

    @Test
    void startStopsAtTheLicenceCheck() throws Exception {
        // packageState starts the host only on its first call and returns the same state after
        // that, so this test holds whichever test in the JVM runs first.
        PackageState state = GatewayStart.packageState();
        assertFalse(state.isLoaded());
        assertEquals(List.of("apigateway:startup: License supplied is not a valid API Gateway license"), state.getErrors());
        // The start leaves the data store's indices, the licence and audit ones included.
        ElasticsearchClient store = BeanConfigUtil.getInstance().getBean("elasticSearchClient");
        // Passing the index name as the assertion message makes a failure report which of the
        // three indices is missing.
        for (String index : List.of("gateway_main_apis", "gateway_main_license_licensemetrics", "gateway_main_audit_auditlogs")) {
            assertTrue(store.indexExists(index), index);
        }
    }

    @Test
    void initializersRunBehindTheLicenceCheck() throws Exception {
        // Runs the startup initializers and waits for the delayed refresh unless an earlier test
        // in this JVM already did, in which case it only returns.
        GatewayStart.behindLicenceCheck();
        // The default assets the initializers create.
        ElasticsearchClient store = BeanConfigUtil.getInstance().getBean("elasticSearchClient");
        // documentExists takes index, type and id. The alias with id local is also the one
        // GetJWTServiceTest reads and reconfigures.
        assertTrue(store.documentExists("gateway_main_aliases", "_doc", "local"));
        // The system cache configuration, as ConfigurationInitializer leaves it: access profiles fully cached.
        ConfigurationManager configs = BeanConfigUtil.getInstance().getBean("configManager");
        // The cache configuration keeps its entries as a list of maps under
        // gatewayCacheConfigList. The unchecked cast assumes that shape.
        List<Map<String, Object>> caches = (List<Map<String, Object>>) configs.getConfiguration("cache").getProperties()
                .get("gatewayCacheConfigList");
        // Only the first entry is checked. It must be the access-profiles cache, sized at 100
        // percent.
        assertEquals("ACCESS_PROFILESCache", caches.get(0).get("cacheName"));
        assertEquals(100, caches.get(0).get("cacheSizeInPercent"));
    }

    /** A restart after a first start that stored savedSettings as null still turns on partial URL alias matching. */
    @Test
    void aNullSavedSettingsStillEnablesPartialAliasMatching() throws Exception {
        GatewayStart.behindLicenceCheck();
        ConfigurationManager configs = BeanConfigUtil.getInstance().getBean("configManager");
        // Keeps the stored settings and the current server property so the finally block can put
        // both back for the other tests that share this server.
        Configuration before = configs.getConfiguration("settings");
        String partialMatching = Config.getProperty("watt.server.url.alias.partialMatching");
        Map<String, Object> properties = new HashMap<>();
        // A HashMap is used because Map.of rejects null values, and a null savedSettings is
        // exactly what this test stores.
        properties.put("savedSettings", null);
        configs.save(new Configuration("settings", null, null, properties));
        // Turning the property off first proves that the initializer itself sets it back to true.
        Config.setProperty("watt.server.url.alias.partialMatching", "false");
        try {
            // Runs only the configuration initializer, as a restart would, not the whole start
            // sequence again.
            BeanConfigUtil.getInstance().<Initializer>getBean("configurationInitializer").initialize();
            assertEquals("true", Config.getProperty("watt.server.url.alias.partialMatching"));
        } finally {
            // Restores in finally, even when the assertion fails, so later tests see the settings
            // and the property as they were.
            configs.save(before);
            Config.setProperty("watt.server.url.alias.partialMatching", partialMatching);
        }
    }

    /** Each JSON file of a Kibana resource folder loads its own documents. */
    @Test
    void everyFileOfAKibanaFolderIsLoaded(@TempDir Path folder) throws Exception {
        // The kibanaInitializer bean and the data store exist only once the start has run.
        GatewayStart.behindLicenceCheck();
        for (String id : List.of("inittest-first", "inittest-second")) {
            // Each file holds one document under a "key" array, with its _id and _source. For
            // example, inittest-first.json holds the document inittest-first, so the two files
            // give two distinct ids to look for.
            Files.writeString(folder.resolve(id + ".json"), "{\"key\":[{\"_id\":\"" + id + "\",\"_source\":{\"type\":\"config\"}}]}");
        }
        // listAllFiles gets the folder and the type config. Finding both documents afterwards
        // shows it loads every file in the folder, not just the first.
        BeanConfigUtil.getInstance().<KibanaInitializer>getBean("kibanaInitializer").listAllFiles(folder.toFile(), "config");
        ElasticsearchClient store = BeanConfigUtil.getInstance().getBean("elasticSearchClient");
        assertTrue(store.documentExists(".kibana", "_doc", "inittest-first"));
        assertTrue(store.documentExists(".kibana", "_doc", "inittest-second"));
    }
}
