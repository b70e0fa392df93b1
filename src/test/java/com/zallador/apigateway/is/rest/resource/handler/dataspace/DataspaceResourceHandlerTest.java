/*
 * Tests the dataspace resource. The active listener's node name is read first, then a listener
 * with host and port 5901 is staged, and the staged listener is expected to carry that same node
 * name. PUTs with a non-numeric port, or to ring or activateAll without a body, must throw. Each
 * test starts the gateway itself, and the first one stages port 0 again in a finally block.
 */
package com.zallador.apigateway.is.rest.resource.handler.dataspace;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;

/** /dataspace: the staged listener of this data center keeps the node name of the active one. */
class DataspaceResourceHandlerTest {

    @Test
    void listenerIsStagedUnderTheActiveNodeName() throws Exception {
        GatewayStart.behindLicenceCheck();
        // Reads the active listener's node name before staging, to compare with the staged
        // listener afterwards.
        Object nodeName = call(ResourceType.DATASPACE, "GET").get("listener.active", "listener", "nodeName");
        call(ResourceType.DATASPACE, "PUT", "$resourceID", "listener", "json", "{\"listener\":{\"host\":\"127.0.0.1\",\"port\":5901}}");
        try {
            // String.valueOf lets the check pass whether the port comes back as a number or as
            // text.
            assertEquals("5901", String.valueOf(call(ResourceType.DATASPACE, "GET", "$resourceID", "listener").get("listener", "listener", "port")));
            assertEquals(nodeName, call(ResourceType.DATASPACE, "GET").get("listener", "listener", "nodeName"));
        } finally {
            // Stages port 0 again, so the listener this test staged does not stay on 5901.
            call(ResourceType.DATASPACE, "PUT", "$resourceID", "listener", "json", "{\"listener\":{\"port\":0}}");
        }
    }

    @Test
    void updatesWithoutAValidBodyFail() throws Exception {
        GatewayStart.behindLicenceCheck();
        // Any exception type satisfies these checks, not only a bad-request one.
        assertThrows(Exception.class, () -> call(ResourceType.DATASPACE, "PUT", "$resourceID", "listener", "json",
                "{\"listener\":{\"port\":\"none\"}}"));
        assertThrows(Exception.class, () -> call(ResourceType.DATASPACE, "PUT", "$resourceID", "ring"));
        assertThrows(Exception.class, () -> call(ResourceType.DATASPACE, "PUT", "$resourceID", "activateAll"));
    }
}
