/*
 * Writes passwordRestrictions through the configuration resource. The test checks that the value
 * becomes the server property watt.server.password.minLength and shows up in GET
 * /passwordSettings. The minLength read before the change is written back in finally.
 */
package com.zallador.apigateway.is.rest.resource.handler.umc;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.util.Config;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;

class PasswordSettingsResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void passwordRestrictionsBecomeTheServerPasswordSettings() throws Exception {
        String before = (String) call(ResourceType.CONFIGURATION, "GET", "configId", "passwordRestrictions")
                .get("minLength");
        try {
            call(ResourceType.CONFIGURATION, "PUT", "configId", "passwordRestrictions", "minLength", "9",
                    "minDigits", "2");
            // The configuration change reaches the server settings at once, with no restart.
            assertEquals("9", Config.getProperty("watt.server.password.minLength"));
            HandlerCall settings = call(ResourceType.PASSWORD_SETTINGS, "GET");
            assertEquals("9", settings.get("minLength"));
            assertEquals("2", settings.get("minDigits"));
            // A restriction that was never set is absent from the answer rather than filled with a
            // default.
            assertNull(settings.get("maxLength"));
        } finally {
            call(ResourceType.CONFIGURATION, "PUT", "configId", "passwordRestrictions", "minLength", before,
                    "minDigits", before);
        }
    }
}
