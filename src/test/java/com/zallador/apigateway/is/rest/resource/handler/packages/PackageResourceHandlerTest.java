package com.zallador.apigateway.is.rest.resource.handler.packages;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.exceptions.PGException;

class PackageResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /**
     * A package of a plan and an API is created and activated (its default policy gets a throttle action the runtime
     * builds), an application subscribes to its plan and unsubscribes, and the package is deactivated and deleted.
     * Subscribing to an inactive package, activating an active one and deleting an active one are refused.
     */
    @Test
    void packageLifecycleWithSubscription() throws Exception {
        String name = "packagetest-pkg-" + UUID.randomUUID();
        String apiId = RestCalls.createApi(name + "-api");
        String planId = value(call(ResourceType.PLAN, "POST", null, null, "name", name + "-plan"), "planResponse", "id");
        IData created = value(call(ResourceType.PACKAGE, "POST", null, null, "name", name, "apiIds", new String[] {apiId},
                "planIds", new String[] {planId}), "packageResponse");
        assertEquals("CREATED", value(created, "status"));
        String id = value(created, "id");
        Object[] subscription = {"packageId", id, "planId", planId, "applicationName", name + "-app", "requesterId", "Administrator"};
        assertThrows(BadRequestException.class, () -> call(ResourceType.SUBSCRIPTION, "POST", null, null, subscription));

        assertEquals("ACTIVATED", value(call(ResourceType.PACKAGE, "PUT", id, "activate"), "packageResponse", "status"));
        assertThrows(BadRequestException.class, () -> call(ResourceType.PACKAGE, "PUT", id, "activate"));
        IData application = call(ResourceType.SUBSCRIPTION, "POST", null, null, subscription);
        String applicationId = value(application, "applicationID");
        assertEquals(id, value(application, "packageId"));
        IData[] listed = value(call(ResourceType.SUBSCRIPTION, "GET", null, null, "packageId", id, "planId", planId), "$rootArray");
        assertEquals(applicationId, value(listed[0], "applicationID"));
        assertThrows(PGException.class, () -> call(ResourceType.PACKAGE, "DELETE", id, null));

        call(ResourceType.SUBSCRIPTION, "DELETE", applicationId, null);
        assertEquals("DEACTIVATED", value(call(ResourceType.PACKAGE, "PUT", id, "deactivate"), "packageResponse", "status"));
        call(ResourceType.PACKAGE, "DELETE", id, null);
        assertEquals(204, RestCalls.status);
        assertEquals("NOT_FOUND", value(call(ResourceType.PACKAGE, "GET", id, null), "packageResponse", "status"));
        call(ResourceType.PLAN, "DELETE", planId, null);
        call(ResourceType.API, "DELETE", apiId, null);
    }

    /** Adding an API to a package that does not exist is not found. */
    @Test
    void apiIsNotAddedToUnknownPackage() {
        assertThrows(NotFoundException.class, () -> call(ResourceType.PACKAGE, "PUT", "packagetest-no-package", "apis/packagetest-api"));
    }
}
