/*
 * Posts a JSON body to the shutdown handler through HandlerCall. It checks what ShutdownServices
 * last received and what the handler answered. An option outside the accepted values is refused
 * with 400.
 */
package com.zallador.apigateway.is.rest.resource.handler.shutdown;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.wm.app.b2b.server.ShutdownServices;
import com.wm.data.IDataUtil;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.exceptions.BadRequestException;

/** POST /shutdown hands the request to the host's shutdown service (the stand-in only records it). */
class ShutdownResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void shutdownRequestReachesTheHost() throws Exception {
        JsonNode answer = call(ResourceType.SHUTDOWN, "POST", "json",
                "{\"bounce\":true,\"option\":\"drain\",\"timeout\":\"5\",\"quiesce\":false}").json();
        // The JSON boolean true for bounce reaches the host as the string "yes".
        assertEquals("yes", IDataUtil.getString(ShutdownServices.lastRequest().getCursor(), "bounce"));
        assertEquals("drain", IDataUtil.getString(ShutdownServices.lastRequest().getCursor(), "option"));
        assertEquals(true, answer.get("bounce").asBoolean());
        // asBoolean(true) yields true when quiesce is missing or not a boolean, so this passes
        // only if the answer carries quiesce as false.
        assertEquals(false, answer.get("quiesce").asBoolean(true));
    }

    @Test
    void unknownOptionIsRefused() {
        // An option of "later" makes the handler throw BadRequestException.
        assertThrows(BadRequestException.class, () -> call(ResourceType.SHUTDOWN, "POST", "json", "{\"option\":\"later\"}"));
    }
}
