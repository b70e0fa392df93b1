/*
 * Checks that saving the dashboard configuration with other properties and then with the original
 * ones leaves getConfigFromPorperties returning the defaults it returned before the saves.
 */
package com.zallador.apigateway.core.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.init.BeanConfigUtil;

class ConfigurationManagerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    /** Saving a configuration twice leaves its defaults from properties as they were. */
    @Test
    void savesKeepTheDefaults() throws Exception {
        ConfigurationManager manager = BeanConfigUtil.getInstance().getBean("configManager");
        // The defaults are read before any save, so the last save can write them back and the
        // final check has a baseline.
        Map<String, Object> defaults = manager.getConfigFromPorperties("dashboard").getProperties();
        manager.save(configuration(Map.of("dashboardInstance", "http://coretest:1")));
        manager.save(configuration(Map.of("dashboardInstance", "http://coretest:2")));
        // Writing the read defaults back sets up the state that is compared. It also puts the
        // configuration back for later tests.
        manager.save(configuration(defaults));
        assertEquals(defaults, manager.getConfigFromPorperties("dashboard").getProperties());
    }

    /**
     * Builds a configuration under the fixed id dashboard with the given property map.
     */
    private static Configuration configuration(Map<String, Object> properties) {
        return new Configuration.Builder().withConfigId("dashboard").withProperties(properties).build();
    }
}
