package com.zallador.apigateway.is.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.PackageState;

class StartupTest {

    @Test
    void startStopsAtTheLicenceCheck() throws Exception {
        PackageState state = GatewayStart.packageState();
        assertFalse(state.isLoaded());
        assertEquals(List.of("apigateway:startup: License supplied is not a valid API Gateway license"), state.getErrors());
    }

    @Test
    void initializersRunBehindTheLicenceCheck() throws Exception {
        GatewayStart.behindLicenceCheck();
    }
}
