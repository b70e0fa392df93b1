/*
 * Takes a micro gateway through the registration handler: register it, send a heartbeat, read it
 * by id, count it in its pool, delete it, then make reads that must fail. Errors here come back as
 * status codes rather than exceptions. Each test starts the gateway itself, and the id returned by
 * registration is the key for every later call.
 */
package com.zallador.apigateway.is.rest.resource.handler.microgateway;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;

/** /microgateways: a micro gateway registers itself, beats its heart, shows in its pool and is removed. */
class MicroGatewayResourceHandlerTest {

    @Test
    void microGatewayRegistersAndIsRemoved() throws Exception {
        GatewayStart.behindLicenceCheck();
        HandlerCall registered = call(ResourceType.MICRO_GATEWAY_REG, "POST", "json",
                "{\"host\":\"127.0.0.1\",\"httpPort\":\"9090\",\"microGatewayPoolName\":\"microGatewayTest\",\"version\":\"10.15\"}");
        assertEquals(201, registered.status);
        String id = (String) registered.get("id");
        // The id starts with the registered host followed by an underscore; the rest of the id is
        // not checked.
        assertTrue(id.startsWith("127.0.0.1_"));

        // A heartbeat is a POST to the id's heartbeat path and answers 201.
        assertEquals(201, call(ResourceType.MICRO_GATEWAY_REG, "POST", "$resourceID", id, "$path", "heartbeat").status);
        assertEquals("microGatewayTest", call(ResourceType.MICRO_GATEWAY_REG, "GET", "$resourceID", id)
                .get("microgateway", "microGatewayPoolName"));
        // With the single registration, the test pool's microGWs reads 1. String.valueOf lets the
        // check pass whether that value comes back as a number or as text.
        assertEquals("1", String.valueOf(call(ResourceType.MICRO_GATEWAY_REG, "GET", "$resourceID", "microGatewayPoolNames")
                .get("microGatewayPoolNames", "microGatewayTest", "microGWs")));

        assertEquals(204, call(ResourceType.MICRO_GATEWAY_REG, "DELETE", "$resourceID", id).status);
        // Once deleted, reading the same id answers 400, not a not-found status.
        assertEquals(400, call(ResourceType.MICRO_GATEWAY_REG, "GET", "$resourceID", id).status);
        // A port that is not a number.
        assertEquals(400, call(ResourceType.MICRO_GATEWAY_REG, "POST", "json", "{\"host\":\"127.0.0.1\",\"httpPort\":\"http\"}").status);
    }

    /** A heartbeat of a micro gateway that is not registered (or was removed) is a bad request. */
    @Test
    void heartbeatOfUnknownMicroGatewayIsRefused() throws Exception {
        GatewayStart.behindLicenceCheck();
        assertEquals(400, call(ResourceType.MICRO_GATEWAY_REG, "POST", "$resourceID", "127.0.0.1_unknown", "$path", "heartbeat").status);
    }
}
