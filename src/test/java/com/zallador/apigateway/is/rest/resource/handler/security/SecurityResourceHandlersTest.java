/*
 * Calls the security and OpenID handlers directly through HandlerCall, after
 * GatewayStart.behindLicenceCheck has run. It verifies the local authorization server step by step
 * and checks that an unknown server alias fails. It also checks that the OpenID token and callback
 * resources refuse both GET and POST with UnsupportedOperationException.
 */
package com.zallador.apigateway.is.rest.resource.handler.security;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;

class SecurityResourceHandlersTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    /** The local auth server registers, reads and updates a test client; the steps' outcome is under "result". */
    @Test
    void localAuthServerIsVerified() throws Exception {
        // The server name is passed under the $resourceID key.
        HandlerCall verified = call(ResourceType.SECURITY, "GET", "$resourceID", "local");
        for (String step : new String[] {"CLIENT_REGISTRATION", "CLIENT_READ", "CLIENT_UPDATE"}) {
            // Each step's status is found at result.statusMessages.<step>.status. The step name is
            // given as the assertion message, so a failure names its step.
            assertEquals("SUCCESS", verified.get("result", "statusMessages", step, "status"), step);
        }
        // Another name is a remote server alias, which this host cannot reach.
        assertEquals("FAILURE", call(ResourceType.SECURITY, "GET", "$resourceID", "securitytestNoSuchServer")
                .get("result", "statusMessages", "Result", "status"));
        // A GET without a resource id answers a document with no fields, so its cursor has no
        // first entry.
        assertFalse(call(ResourceType.SECURITY, "GET").answer.getCursor().first());
    }

    @Test
    void openIdResourcesAreNoLongerServed() {
        for (ResourceType type : new ResourceType[] {ResourceType.OPENID_TOKEN, ResourceType.OPENID_CALLBACK}) {
            // Only the prefix of the message is checked.
            assertTrue(assertThrows(UnsupportedOperationException.class, () -> call(type, "GET", "code", "c"))
                    .getMessage().startsWith("This is no longer supported."));
            assertThrows(UnsupportedOperationException.class, () -> call(type, "POST"));
        }
    }
}
