/*
 * Exercises the business-service API handler through RestCalls, which goes against a gateway
 * started once for the class. A PUT carries the API id, a list of applications and the new API
 * definition as JSON, and the handler updates the API and registers the applications to it. One
 * test checks the success path from both sides, the API answer and the application's API list. The
 * other gives an unknown application and expects a 500 with the application failure in
 * errorDetails. Each test removes the API with forceDelete at its end.
 */
package com.zallador.apigateway.facade.rest.resource.handler.api;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;

class APIResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** One PUT of the API's business service registers an application to the API and updates the API. */
    @Test
    void putRegistersApplicationAndUpdatesApi() throws Exception {
        String name = "facadetest-facade-" + UUID.randomUUID();
        String apiId = RestCalls.createApi(name);
        // Creates an application named like the API and keeps the id that the POST returns.
        String appId = value(RestCalls.call(ResourceType.APPLICATION, "POST", null, null, "name", name), "id");
        // The new description "via facade" is how the answer proves the API was really updated.
        String api = "{\"apiName\":\"" + name + "\",\"apiVersion\":\"1.0\",\"apiDescription\":\"via facade\",\"apiDefinition\":"
                + "{\"type\":\"rest\",\"info\":{\"title\":\"" + name + "\",\"version\":\"1.0\"},"
                + "\"paths\":{\"/x\":{\"get\":{\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}}";
        IData answer = RestCalls.call(ResourceType.BUSINESS_SERVICE_API, "PUT", null, null, "apiId", apiId,
                "application", new IData[] { doc("id", appId, "name", name) }, "api", api);
        assertNull(value(answer, "errorDetails"));
        assertEquals("via facade", value(answer, "apiResponse", "api", "apiDescription"));
        // The application's API list must be exactly the one API, which shows the registration
        // happened.
        assertArrayEquals(new String[] { apiId },
                value(RestCalls.call(ResourceType.APPLICATION, "GET", appId, "apis"), "apiIDs"));

        RestCalls.call(ResourceType.APPLICATION, "DELETE", appId, null);
        // forceDelete is passed because the API was just linked to an application.
        RestCalls.call(ResourceType.API, "DELETE", apiId, null, "forceDelete", "true");
    }

    /** A PUT whose application step fails reports that failure even when the API update succeeds. */
    @Test
    void putReportsFailedApplicationStep() throws Exception {
        String name = "facadetest-facade-" + UUID.randomUUID();
        String apiId = RestCalls.createApi(name);
        String api = "{\"apiName\":\"" + name + "\",\"apiVersion\":\"1.0\",\"apiDefinition\":"
                + "{\"type\":\"rest\",\"info\":{\"title\":\"" + name + "\",\"version\":\"1.0\"},"
                + "\"paths\":{\"/x\":{\"get\":{\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}}";
        IData answer = RestCalls.call(ResourceType.BUSINESS_SERVICE_API, "PUT", null, null, "apiId", apiId,
                "application", new IData[] { doc("id", "facadetest-no-such-app", "name", "facadetest-no-such-app") }, "api", api);
        // RestCalls.status holds the HTTP status of the most recent call.
        assertEquals(500, RestCalls.status);
        String details = value(answer, "errorDetails");
        // The failing application's id must appear after "Failed while APP operation: ".
        assertTrue(details != null && details.contains("Failed while APP operation: facadetest-no-such-app"), details);

        RestCalls.call(ResourceType.API, "DELETE", apiId, null, "forceDelete", "true");
    }
}
