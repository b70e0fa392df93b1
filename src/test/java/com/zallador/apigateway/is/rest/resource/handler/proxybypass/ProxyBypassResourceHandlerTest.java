/*
 * Tests that the proxy bypass handler reads and writes the server's watt.net.proxySkipList
 * setting. A PUT stores the list comma-joined, a POST with no list removes the setting, and GET
 * then gives an empty array. The list found at the start is put back in a finally block.
 */
package com.zallador.apigateway.is.rest.resource.handler.proxybypass;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.util.Config;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.exceptions.MethodNotAllowedException;

class ProxyBypassResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void bypassListIsTheServerSetting() throws Exception {
        // The current list, saved so it can be restored whatever happens.
        String[] before = (String[]) call(ResourceType.PROXY_BYPASS, "GET").get("proxyBypassAddresses");
        try {
            call(ResourceType.PROXY_BYPASS, "PUT", "proxyBypassAddresses", new String[] {"localhost", "*.internal"});
            // The array is stored joined by commas with no spaces: {"localhost", "*.internal"}
            // becomes "localhost,*.internal".
            assertEquals("localhost,*.internal", Config.getProperty("watt.net.proxySkipList"));
            assertArrayEquals(new String[] {"localhost", "*.internal"},
                    (String[]) call(ResourceType.PROXY_BYPASS, "GET").get("proxyBypassAddresses"));
            // An absent list clears it.
            call(ResourceType.PROXY_BYPASS, "POST");
            // The property is removed outright, not set to an empty string.
            assertNull(Config.getProperty("watt.net.proxySkipList"));
            assertArrayEquals(new String[0], (String[]) call(ResourceType.PROXY_BYPASS, "GET").get("proxyBypassAddresses"));
            assertThrows(MethodNotAllowedException.class, () -> call(ResourceType.PROXY_BYPASS, "DELETE"));
        } finally {
            // Puts the saved list back, so the server setting is left as it was.
            call(ResourceType.PROXY_BYPASS, "PUT", "proxyBypassAddresses", before);
        }
    }
}
