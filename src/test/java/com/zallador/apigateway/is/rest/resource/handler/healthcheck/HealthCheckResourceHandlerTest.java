/*
 * Tests the health endpoints on a single-node gateway. clusterLivliness reports green with one
 * data-store node and no cluster, and engine reports green. An unknown check name is not found,
 * and the cluster check fails once the server is set to be cluster-aware. DestinationsHealth is
 * also called directly, against a listening socket that never accepts.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.util.Config;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.pg.exceptions.NotFoundException;

/** /health: the data store's, the cluster's and the engine's health (up once the start's delayed refresh is done). */
class HealthCheckResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void dataStoreClusterAndEngineAreHealthy() throws Exception {
        HandlerCall health = call(ResourceType.HEALTH_CHECK, "GET", "$resourceID", "clusterLivliness");
        assertEquals("green", health.get("status"));
        assertEquals("1", health.get("elasticsearch", "number_of_nodes"));
        assertEquals("Non-Clustered node", health.get("cluster", "message"));
        // The cluster health check only has to return without throwing here; its answer is not
        // examined.
        call(ResourceType.CLUSTER_HEALTH_CHECK, "GET");
        assertEquals("green", call(ResourceType.HEALTH_CHECK, "GET", "$resourceID", "engine").get("status"));
    }

    @Test
    void unhealthyAndUnknownChecksAreRefused() {
        // Check names are case-sensitive: "Engine" is not found, while "engine" answers green in
        // the test above.
        assertThrows(NotFoundException.class, () -> call(ResourceType.HEALTH_CHECK, "GET", "$resourceID", "Engine"));
        // A cluster-aware server that is its cluster's only member is not in a cluster.
        Config.setProperty("watt.server.cluster.aware", "true");
        try {
            assertEquals("APIGateway is unhealthy",
                    assertThrows(Exception.class, () -> call(ResourceType.CLUSTER_HEALTH_CHECK, "GET")).getMessage());
        } finally {
            // Sets the property back to false, so the cluster-aware flag does not stay set for the
            // other tests on this server.
            Config.setProperty("watt.server.cluster.aware", "false");
        }
    }

    /** A destination whose backlog is full drops the connect; the check gives up before the system's timeout. */
    @Test
    void silentDestinationIsNotActive() throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        // The server never calls accept, so sockets a and b stay in its queue of length 1, and the
        // check's own connect is the one left waiting.
        try (ServerSocket server = new ServerSocket(0, 1, local); Socket a = new Socket(local, server.getLocalPort());
                Socket b = new Socket(local, server.getLocalPort())) {
            // assertTimeoutPreemptively runs the check on another thread and fails after 20
            // seconds. A check that waits out the system's connect timeout therefore fails the
            // test instead of hanging it.
            assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> new DestinationsHealth().isAddressAccessible(local.getHostAddress(), server.getLocalPort())).isNotActive());
        }
    }
}
