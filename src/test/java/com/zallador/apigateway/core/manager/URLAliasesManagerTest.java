/*
 * Checks that the DEFAULT_GATEWAY_ENDPOINT alias, looked up by name after the gateway starts,
 * takes a new port list through update and returns it on the next get.
 */
package com.zallador.apigateway.core.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.api.model.administration.URLAliasSettings;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.init.BeanConfigUtil;

class URLAliasesManagerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    /** The default gateway endpoint, created at start, can be updated. */
    @Test
    void defaultGatewayEndpointIsUpdated() throws Exception {
        URLAliasesManager manager = BeanConfigUtil.getInstance().getBean("urlAliasesManager");
        URLAliasSettings endpoint = manager.get("DEFAULT_GATEWAY_ENDPOINT");
        // Keeps the old ports so the final update can restore them for later tests.
        List<String> ports = endpoint.getPortList();
        endpoint.setPortList(List.of("coretest"));
        manager.update(endpoint);
        assertEquals(List.of("coretest"), manager.get("DEFAULT_GATEWAY_ENDPOINT").getPortList());
        // Puts the saved port list back on the same settings object and saves it again.
        endpoint.setPortList(ports);
        manager.update(endpoint);
    }
}
