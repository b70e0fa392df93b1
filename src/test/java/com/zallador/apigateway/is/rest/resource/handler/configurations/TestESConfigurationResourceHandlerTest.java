/*
 * Tests the data-store connection check. A POST with protocol, host and port succeeds against the
 * data store the gateway itself uses, and it fails with status 500 against a local port where
 * nothing listens. The reachable host and port are read from the package's elasticsearch
 * config.properties.
 */
package com.zallador.apigateway.is.rest.resource.handler.configurations;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;

class TestESConfigurationResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void connectionCheckReachesTheDataStoreAndNothingElse() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("watt.server.packages.dir")
                + "/WmAPIGateway/config/resources/elasticsearch/config.properties")) {
            settings.load(in);
        }
        // Takes the first comma-separated host entry and splits it on the colon. For
        // "a:9240,b:9240" this gives ["a", "9240"].
        String[] dataStore = settings.getProperty("pg.gateway.elasticsearch.hosts").split(",")[0].split(":");
        HandlerCall reached = call(ResourceType.TEST_ES_CONFIG, "POST", "protocol", "http", "hostName", dataStore[0],
                "port", dataStore[1]);
        assertNull(reached.get("errorDetails"));

        int closedPort;
        // Binding port 0 lets the system pick a free port; closing the socket at once leaves a
        // port where a connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HandlerCall refused = call(ResourceType.TEST_ES_CONFIG, "POST", "protocol", "http", "hostName", "127.0.0.1",
                "port", String.valueOf(closedPort));
        assertEquals(500, refused.status);
        // Checks the error code that starts the details, not only the status, to tie the failure
        // to this check.
        assertTrue(((String) refused.get("errorDetails")).startsWith("[0205.1118]"));
    }
}
