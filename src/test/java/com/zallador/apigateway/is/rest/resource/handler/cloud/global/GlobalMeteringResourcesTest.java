/*
 * Reads the cloud customer's limits, usage, PDF and CSV reports and notification criteria, after
 * seeding the gateway_metering index directly through the data store client. That index holds one
 * document type at a time, so it is dropped after every test and also midway through the limits
 * test, before a second type is written. Usage documents store the date as day-month-year without
 * padding, while the queries pad the month to two digits.
 */
package com.zallador.apigateway.is.rest.resource.handler.cloud.global;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.cloud.datastore.ElasticsearchClient;
import com.zallador.apigateway.cloud.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.exceptions.BadRequestException;

/**
 * The cloud customer's limits, usage and notification criteria, read from the metering store that
 * cloud/apigcloud.properties names (the data store here), where the metering service keeps them. The store keeps
 * each kind of document as a type of one index, which a 7.x data store holds one at a time.
 */
class GlobalMeteringResourcesTest {

    /**
     * Shared client, taken once in setup, that both seeds documents and drops the index.
     */
    static ElasticsearchClientImpl store;

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
        store = ElasticsearchClient.getClient();
    }

    @AfterEach
    void clean() throws Exception {
        // Checked first so that a test which never created the index does not fail on cleanup.
        if (store.indexExists("gateway_metering")) {
            store.deleteIndex("gateway_metering");
        }
    }

    @Test
    void limitsAndUsageOfTheCustomer() throws Exception {
        store.createDocument("gateway_metering", "customerDetails", "meteringtest-customer", "{\"name\":\"apigcustomer\","
                + "\"capabilities\":{\"transactionLimit\":1000,\"billingDayOfMonth\":1},"
                + "\"stages\":[{\"name\":\"main\",\"stageCapabilities\":{\"transactionLimit\":500}}]}", true);
        IData limits = call(ResourceType.PRESENT_LIMITS, "GET", null, null);
        assertEquals(200, RestCalls.status);
        // Casting to Object picks assertEquals(Object, Object), so the boxed 1000 must equal the
        // stored number exactly, type included.
        assertEquals((Object) 1000, value(limits, "limitDetails", "capabilities", "transactionLimit"));
        assertEquals("main", value(((IData[]) value(limits, "limitDetails", "stages"))[0], "name"));
        // Drops customerDetails so that dayWiseAggregatedDetails can be written to the same index.
        clean();

        LocalDate today = LocalDate.now();
        // Unpadded date: day 5 of month 3 is stored as 5-3 followed by the year, while the query
        // built below sends 5-03 and the year.
        store.createDocument("gateway_metering", "dayWiseAggregatedDetails", "meteringtest-usage",
                "{\"customer\":\"apigcustomer\",\"stage\":\"main\",\"apiId\":\"meteringtest-api\",\"apiName\":\"meteringtest\",\"date\":\""
                + today.getDayOfMonth() + "-" + today.getMonthValue() + "-" + today.getYear() + "\",\"totalCount\":7}", true);
        String day = String.format("%d-%02d-%d", today.getDayOfMonth(), today.getMonthValue(), today.getYear());
        IData usage = call(ResourceType.GLOBAL_USAGE_DETAILS, "GET", null, null, "from", day, "to", day);
        IData[] perApi = value(usage, "apiUsageDetails");
        assertEquals("meteringtest-api", value(perApi[0], "apiId"));
        // String.valueOf compares the count as text, whatever numeric type the answer holds.
        assertEquals("7", String.valueOf((Object) value(perApi[0], "totalCount")));
    }

    /** A PDF report of a single day (no whole month in it) is still made. */
    @Test
    void pdfReportOfOneDay() throws Exception {
        store.createDocument("gateway_metering", "customerDetails", "meteringtest-customer", "{\"name\":\"apigcustomer\","
                + "\"capabilities\":{\"transactionLimit\":1000,\"billingDayOfMonth\":1},\"stages\":[]}", true);
        LocalDate today = LocalDate.now();
        String day = String.format("%d-%02d-%d", today.getDayOfMonth(), today.getMonthValue(), today.getYear());
        // HandlerCall is used instead of RestCalls here to get the raw response body.
        byte[] pdf = HandlerCall.call(ResourceType.GLOBAL_USAGE_DETAILS, "GET", "from", day, "to", day, "format", "pdf").body;
        // ISO-8859-1 turns each of the first four bytes into one character, so a PDF body reads
        // %PDF; a missing body compares as null and fails.
        assertEquals("%PDF", pdf == null ? null : new String(pdf, 0, 4, StandardCharsets.ISO_8859_1));
    }

    /** A CSV report is answered with the CSV alone, without the records as documents beside it. */
    @Test
    void csvReportCarriesOnlyTheCsv() throws Exception {
        LocalDate today = LocalDate.now();
        store.createDocument("gateway_metering", "dayWiseAggregatedDetails", "meteringtest-usage",
                "{\"customer\":\"apigcustomer\",\"stage\":\"main\",\"apiId\":\"meteringtest-api\",\"apiName\":\"meteringtest\",\"date\":\""
                + today.getDayOfMonth() + "-" + today.getMonthValue() + "-" + today.getYear() + "\",\"totalCount\":7}", true);
        String day = String.format("%d-%02d-%d", today.getDayOfMonth(), today.getMonthValue(), today.getYear());
        HandlerCall report = HandlerCall.call(ResourceType.GLOBAL_USAGE_DETAILS, "GET", "from", day, "to", day, "format", "csv");
        // The body must exist and mention the seeded API name.
        assertEquals(true, report.body != null && new String(report.body, StandardCharsets.UTF_8).contains("meteringtest"));
        // The usage records must not appear as documents beside the CSV.
        assertEquals(null, report.get("apiUsageDetails"));
    }

    /**
     * Lists the criteria for one id, or all of them when id is null.
     */
    static IData[] criteria(String id) throws Exception {
        return value(call(ResourceType.GLOBAL_NOTIFICATION_CRITERIA, "GET", id, null), "globalNotificationCriteria");
    }

    @Test
    void notificationCriteriaAreStoredForTheCustomer() throws Exception {
        call(ResourceType.GLOBAL_NOTIFICATION_CRITERIA, "POST", null, null, "globalNotificationCriteria", doc("id", "meteringtest-criteria"));
        assertEquals(201, RestCalls.status);
        IData[] criteria = criteria("meteringtest-criteria");
        // Customer and user were not in the posted document, so the handler fills them in.
        assertEquals("apigcustomer", value(criteria[0], "customer"));
        assertEquals("Administrator", value(criteria[0], "user"));
        // Listing without an id finds only this one, because the index is dropped after each test.
        assertEquals(1, criteria(null).length);
        call(ResourceType.GLOBAL_NOTIFICATION_CRITERIA, "DELETE", "meteringtest-criteria", null);
        // After deletion, reading by id returns an empty array rather than an error.
        assertEquals(0, criteria("meteringtest-criteria").length);
        // Criteria without a document, and an update of criteria that do not exist, are bad requests.
        assertThrows(BadRequestException.class, () -> call(ResourceType.GLOBAL_NOTIFICATION_CRITERIA, "POST", null, null));
        assertThrows(BadRequestException.class, () -> call(ResourceType.GLOBAL_NOTIFICATION_CRITERIA, "PUT", null, null,
                "globalNotificationCriteria", doc("id", "meteringtest-none")));
    }
}
