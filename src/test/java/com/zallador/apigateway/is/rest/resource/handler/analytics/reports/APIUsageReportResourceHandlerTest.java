/*
 * Checks the CSV that the API usage report GET returns: a header with one column per month of the
 * range, and a row for a freshly created API with no invocations. The API is deleted in finally,
 * and a malformed date yields a 400 status rather than an exception.
 */
package com.zallador.apigateway.is.rest.resource.handler.analytics.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;

/** GET /apiUsageReport?fromDate=Jan-2024&untilDate=Mar-2024: a CSV of each API's invocations in each month. */
class APIUsageReportResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    @Test
    void reportHasAColumnPerMonthAndARowPerApi() throws Exception {
        String id = RestCalls.createApi("reportTest-api");
        try {
            HandlerCall report = HandlerCall.call(ResourceType.API_USAGE_REPORT, "GET", "fromDate", "Nov-2023", "untilDate", "Jan-2024");
            // The body is split on any line break, so CRLF and LF endings both work; Nov-2023 to
            // Jan-2024 spans three months, which gives three count columns.
            List<String> lines = Arrays.asList(new String(report.body, StandardCharsets.UTF_8).split("\\R"));
            assertEquals("API name,NOVEMBER-2023,DECEMBER-2023,JANUARY-2024", lines.get(0));
            assertTrue(lines.contains("reportTest-api,0,0,0"), lines.toString());
        } finally {
            RestCalls.call(ResourceType.API, "DELETE", id, null);
        }
        assertEquals(400, HandlerCall.call(ResourceType.API_USAGE_REPORT, "GET", "fromDate", "Nov", "untilDate", "Jan-2024").status);
    }
}
