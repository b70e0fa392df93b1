/*
 * Registers the gateway with a fake CentraSite and follows the settings through storage, the
 * external services health check and removal. The fake server on a loopback port records each
 * request path and answers {} with status 200. The load balancer web app URL is set first because
 * the registration answer echoes it. The finally block stops the server, deletes the registration
 * and blanks that URL, so later tests start clear.
 */
package com.zallador.apigateway.is.rest.resource.handler.centrasite;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.data.IData;
import com.zallador.apigateway.core.exceptions.ResourceLockedException;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;

/** /is/csCommunication: the CentraSite that registers the gateway stores its communication settings there. */
class CSCommunicationResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /**
     * Reads one stored configuration document by its configId.
     */
    static IData settings(String configId) throws Exception {
        return call(ResourceType.CONFIGURATION, "GET", null, null, "configId", configId);
    }

    /** The CentraSite, on 127.0.0.1, that the external services health check asks. */
    @Test
    void settingsAreStoredReadBackCheckedAndCleared() throws Exception {
        HttpServer centraSite = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> seen = new CopyOnWriteArrayList<>();
        centraSite.createContext("/", exchange -> {
            seen.add(exchange.getRequestURI().getPath());
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        centraSite.start();
        // Kept as a string because the stored UDDIPort is compared as text.
        String port = String.valueOf(centraSite.getAddress().getPort());
        // The gateway's web app URL, which the answer carries, comes from the load balancer settings.
        call(ResourceType.CONFIGURATION, "PUT", null, null, "configId", "loadBalancer", "webAppUrl", "http://127.0.0.1:9072");
        try {
            // The registration carries the CentraSite address, the target and a nested SNMP
            // document, which is stored under its own configId.
            IData answer = call(ResourceType.CS_COMMUNICATION, "POST", null, null, "gatewayAssetId", "cstest-asset", "csUsername", "cs",
                    "protocol", "http", "hostName", "127.0.0.1", "port", port, "targetName", "cstest-target",
                    "snmp", doc("hostName", "127.0.0.1", "port", "8181", "transport", "TCP"));
            assertEquals("OK", value(answer, "StatusCode"));
            assertEquals("http://127.0.0.1:9072", value(answer, "webAppUrl"));
            IData stored = settings("centraSiteDestinationCommunicationConfig");
            assertEquals("cstest-asset", value(stored, "gatewayAssetId"));
            assertEquals(port, value(stored, "UDDIPort"));
            assertEquals("8181", value(settings("centraSiteDestinationSNMPConfig"), "port"));
            // The health check answer wraps its array under $rootArray; findFirst().get() below
            // throws if no centrasite destination is present.
            IData[] destinations = value(call(ResourceType.HEALTH_CHECK, "GET", "externalServices", null), "destinations", "$rootArray");
            IData checked = Arrays.stream(destinations).filter(d -> "centrasite".equals(value(d, "name"))).findFirst().get();
            // A null error means the check reached the fake server; the entry itself serves as the
            // failure message.
            assertNull(value(checked, "error"), String.valueOf(checked));
            // Exactly one request, to this path, shows that the health check contacted CentraSite
            // and the registration itself did not.
            assertEquals(List.of("/CentraSite/api/organizations/notexist"), seen);
            // Another CentraSite may not take over the registered gateway.
            assertThrows(ResourceLockedException.class, () -> call(ResourceType.CS_COMMUNICATION, "POST", null, null,
                    "gatewayAssetId", "cstest-other", "snmp", doc()));
        } finally {
            centraSite.stop(0);
            call(ResourceType.CS_COMMUNICATION, "DELETE", null, null);
            call(ResourceType.CONFIGURATION, "PUT", null, null, "configId", "loadBalancer", "webAppUrl", "");
        }
        // Deleting the registration leaves the stored asset id empty rather than removing the
        // document.
        assertEquals("", value(settings("centraSiteDestinationCommunicationConfig"), "gatewayAssetId"));
    }
}
