/*
 * Runs the logger-settings resource through HandlerCall.call on a server started behind the
 * licence check. A PUT sets a facility level either by facility id or through a loggerSettings
 * document keyed by facility name, and a GET reads every facility back. Unknown component codes,
 * facility ids and level names raise BadRequestException. The first test puts INFO levels back in
 * a finally block, so the levels it sets do not outlast it.
 */
package com.zallador.apigateway.is.rest.resource.handler.is.logger.settings;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.pg.exceptions.BadRequestException;

class LoggerSettingsResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    /**
     * Builds a one-entry IData that maps a facility key to a level, in the shape sent as
     * loggerSettings.
     */
    private static IData levels(String facility, String level) {
        return IDataFactory.create(new Object[][] {{facility, level}});
    }

    @Test
    void facilityLevelsAreSetOnTheServer() throws Exception {
        try {
            HandlerCall saved = call(ResourceType.LOGGER_SETTINGS, "PUT", "facilityId", "0001", "logLevel", "debug");
            assertEquals("SUCCESS", saved.get("status"));
            // The level was sent as lowercase debug and comes back as DEBUG, so the handler
            // normalizes the case.
            assertEquals("DEBUG", String.valueOf(saved.get("facilities", "0001", "facilityLogLevel")));
            call(ResourceType.LOGGER_SETTINGS, "PUT", "componentCode", "YAI", "loggerSettings",
                    levels("runtime_facility", "TRACE"));
            HandlerCall read = call(ResourceType.LOGGER_SETTINGS, "GET");
            // The runtime_facility level set through component YAI shows up under facility id
            // 0103. The earlier 0001 level is still DEBUG, so the second PUT left the other
            // facilities alone.
            assertEquals("TRACE", String.valueOf(read.get("facilities", "0103", "facilityLogLevel")));
            assertEquals("DEBUG", String.valueOf(read.get("facilities", "0001", "facilityLogLevel")));
        } finally {
            call(ResourceType.LOGGER_SETTINGS, "PUT", "facilityId", "0001", "logLevel", "INFO");
            // This reset sends the facility name in uppercase and without a componentCode.
            call(ResourceType.LOGGER_SETTINGS, "PUT", "loggerSettings", levels("RUNTIME_FACILITY", "INFO"));
        }
    }

    @Test
    void unknownComponentsFacilitiesAndLevelsAreRefused() {
        // Three refusals: component XYZ on GET, facility id 9999 on PUT, and level LOUD inside a
        // loggerSettings document. Each one is thrown out of call rather than returned as a status
        // code.
        assertThrows(BadRequestException.class, () -> call(ResourceType.LOGGER_SETTINGS, "GET", "componentCode", "XYZ"));
        assertThrows(BadRequestException.class, () -> call(ResourceType.LOGGER_SETTINGS, "PUT", "facilityId", "9999",
                "logLevel", "DEBUG"));
        assertThrows(BadRequestException.class, () -> call(ResourceType.LOGGER_SETTINGS, "PUT", "loggerSettings",
                levels("0001", "LOUD")));
    }
}
