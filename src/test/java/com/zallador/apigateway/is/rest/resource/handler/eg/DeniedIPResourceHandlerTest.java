/*
 * Tests the denied-address list of the denial-of-service resource. An address denied directly
 * through DoSHandler shows up exactly once in GET deniedIP and is gone after a DELETE that names
 * it in IP. A DELETE without IP and a GET of allowedIP are refused with BadRequestException.
 */
package com.zallador.apigateway.is.rest.resource.handler.eg;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.is.enterprisegateway.processors.DoSHandler;
import com.zallador.pg.exceptions.BadRequestException;

/** /denialofservice/deniedIP: the addresses the host's denial-of-service filter denied, listed and released. */
class DeniedIPResourceHandlerTest {

    private static long listed(String ip) throws Exception {
        // Counts the entries whose ip equals the given address, so a duplicate entry gives 2 and
        // fails the check for exactly one.
        IData[] denied = (IData[]) call(ResourceType.DENIED_IPS, "GET", "$resourceID", "deniedIP").get("deniedIPs");
        return Arrays.stream(denied).filter(entry -> ip.equals(HandlerCall.value(entry, "ip"))).count();
    }

    @Test
    void deniedAddressIsListedAndReleased() throws Exception {
        GatewayStart.behindLicenceCheck();
        DoSHandler.getInstance().denyIPAddress("192.0.2.16"); // as the host's filter does
        assertEquals(1, listed("192.0.2.16"));
        call(ResourceType.DENIED_IPS, "DELETE", "$resourceID", "deniedIP", "IP", "192.0.2.16");
        assertEquals(0, listed("192.0.2.16"));

        assertThrows(BadRequestException.class, () -> call(ResourceType.DENIED_IPS, "DELETE", "$resourceID", "deniedIP"));
        assertThrows(BadRequestException.class, () -> call(ResourceType.DENIED_IPS, "GET", "$resourceID", "allowedIP"));
    }
}
