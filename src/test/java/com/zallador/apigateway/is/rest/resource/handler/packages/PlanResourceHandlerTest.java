/*
 * Drives the plan resource, along with the refusals of the package and subscription resources,
 * through RestCalls.call. Each call gives a resource type, a method, a resource id or null, a
 * sub-path or null, and name/value pairs for the body. Results are read with value, which walks
 * nested keys of the returned IData. Refusals surface as exceptions whose type matches the status
 * named in the comments: 400, 404 or 405. The lifecycle test puts a random UUID in the plan name
 * so repeated runs do not collide, and it deletes the plan it made.
 */
package com.zallador.apigateway.is.rest.resource.handler.packages;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;

class PlanResourceHandlerTest {

    /**
     * JUnit runs this once before any test in the class, and the calls below rely on it having
     * run.
     */
    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** A plan is created with its quota policy, read, updated and deleted. */
    @Test
    void planLifecycle() throws Exception {
        String name = "plantest-plan-" + UUID.randomUUID();
        // cost is a nested document built by doc; no quota is sent, yet the response must carry
        // quota.enforcementPolicy.
        IData created = value(call(ResourceType.PLAN, "POST", null, null, "name", name,
                "cost", doc("value", "1", "currency", "USD", "duration", "month")), "planResponse");
        assertEquals("CREATED", value(created, "status"));
        String id = value(created, "id");
        assertNotNull(value(created, "quota", "enforcementPolicy"));
        assertEquals("USD", value(call(ResourceType.PLAN, "GET", id, null), "planResponse", "cost", "currency"));

        // The update sends the name along with the new description, and UPDATED in the response is
        // checked before the stored description is read back.
        IData updated = value(call(ResourceType.PLAN, "PUT", id, null, "name", name, "description", "second"), "planResponse");
        assertEquals("UPDATED", value(updated, "status"));
        assertEquals("second", value(call(ResourceType.PLAN, "GET", id, null), "planResponse", "description"));

        // DELETE answers 204, read from RestCalls.status after the call, and a GET on the same id
        // must then raise NotFoundException.
        call(ResourceType.PLAN, "DELETE", id, null);
        assertEquals(204, RestCalls.status);
        assertThrows(NotFoundException.class, () -> call(ResourceType.PLAN, "GET", id, null));
    }

    /** Nameless plans and packages (400), unknown plans and packages (404), subscriptions without a package or id. */
    @Test
    void badRequestsAreRefused() throws Exception {
        assertThrows(BadRequestException.class, () -> call(ResourceType.PLAN, "POST", null, null, "description", "nameless"));
        assertThrows(NotFoundException.class, () -> call(ResourceType.PLAN, "PUT", "plantest-no-plan", null, "name", "plantest"));
        assertThrows(NotFoundException.class, () -> call(ResourceType.PLAN, "DELETE", "plantest-no-plan", null));
        assertThrows(BadRequestException.class, () -> call(ResourceType.PACKAGE, "POST", null, null, "description", "nameless"));
        // Unlike an unknown plan, an unknown package on GET raises no exception: the answer
        // carries status NOT_FOUND inside packageResponse.
        assertEquals("NOT_FOUND", value(call(ResourceType.PACKAGE, "GET", "plantest-no-package", null), "packageResponse", "status"));
        assertThrows(NotFoundException.class, () -> call(ResourceType.PACKAGE, "PUT", "plantest-no-package", null, "name", "plantest"));
        assertThrows(BadRequestException.class, () -> call(ResourceType.SUBSCRIPTION, "POST", null, null, "applicationName", "plantest"));
        // A POST addressed to one subscription id is not allowed, whereas a POST without a package
        // is a bad request.
        assertThrows(MethodNotAllowedException.class, () -> call(ResourceType.SUBSCRIPTION, "POST", "plantest-id", null));
        assertThrows(BadRequestException.class, () -> call(ResourceType.SUBSCRIPTION, "DELETE", null, null));
        // Listing the subscriptions of a package that does not exist is not found rather than an
        // empty list.
        assertThrows(NotFoundException.class, () -> call(ResourceType.SUBSCRIPTION, "GET", null, null, "packageId", "plantest-no-package"));
    }
}
