package com.zallador.pg.http;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;

/**
 * While design time is quiesced, the host's "rest" directive refuses the management API's changes with 503 (the host
 * answers an HttpFormatException with its code); the PUT that turns quiesce mode off still passes.
 */
class QuiesceModeRESTHandlerTest {

    @Test
    void quiescedRestRefusesChangesButTheOneThatTurnsQuiesceOff() throws Exception {
        GatewayStart.behindLicenceCheck();
        call(ResourceType.QUIESCEMODE, "PUT", "json", "{\"enable\":true,\"block\":\"designtime\"}");
        try {
            HttpFormatException refused = assertThrows(HttpFormatException.class, () -> MediatorHttpHandlerTest.send("PUT",
                    "/rest/apigateway/apis/quiet-api", "{}", new HttpHeader(HttpHeader.RESPONSE)));
            assertEquals(503, refused.getCode());
            // Passed on to the host's REST handler (whose stand-in holds no flow service of the package for it).
            HttpHeader passed = new HttpHeader(HttpHeader.RESPONSE);
            MediatorHttpHandlerTest.send("PUT", "/rest/apigateway/quiescemode", "{\"enable\":false,\"block\":\"designtime\"}", passed);
            assertEquals(404, passed.getResponseCode());
        } finally {
            call(ResourceType.QUIESCEMODE, "PUT", "json", "{\"enable\":false,\"block\":\"designtime\"}");
        }
    }
}
