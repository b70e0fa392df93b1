/*
 * Checks that the AppMesh resource stays shut when the gateway is started behind its licence
 * check. The single test sends GET, POST, PUT and DELETE with one resource id and one JSON body,
 * and expects each call to end in a NotFoundException whose message is exactly "AppMesh is not
 * enabled".
 */
package com.zallador.apigateway.is.rest.resource.handler.appmesh;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.exceptions.NotFoundException;

/** /appmesh stays behind its licence check: the host's licence grants no AppMesh, so every request is refused. */
class AppMeshResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void appMeshIsRefusedWithoutItsLicence() {
        // Only the HTTP method varies between the four calls.
        for (String method : new String[] {"GET", "POST", "PUT", "DELETE"}) {
            assertEquals("AppMesh is not enabled", assertThrows(NotFoundException.class,
                    () -> call(ResourceType.APPMESH, method, "$resourceID", "config", "json", "{\"name\":\"appMeshTest\"}")).getMessage());
        }
    }
}
