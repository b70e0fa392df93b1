/*
 * Checks the licence resources on a gateway started once for the class: two GET reads (licence
 * details and notifications) and a set of write requests that must not change anything. One test
 * reads both resources and asserts what a licence without a key reports; the other sends PUTs with
 * and without a path, then POST and DELETE, and checks how each is turned away.
 */
package com.zallador.apigateway.is.rest.resource.handler.license;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;

/** /licenseDetails and /licenseNotifications read the host's licence, which has no key: they report it, nothing more. */
class LicenseDetailsResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void licenceWithoutKeyIsReported() throws Exception {
        HandlerCall details = call(ResourceType.LICENSE, "GET");
        // With no key file, the key file entry is null, the details list has no entries and the
        // BigMemory flag reads "no".
        assertEquals(null, details.get("LicenseInfo", "LicenseKeyFile"));
        assertEquals(0, ((IData[]) details.get("LicenseDetails")).length);
        assertEquals("no", details.get("TerracottaLicenseInformation", "BigMemory"));

        HandlerCall notifications = call(ResourceType.LICENSE_NOTIFICATIONS, "GET");
        assertEquals(200, notifications.status);
        assertEquals("No notifications available", notifications.get("result"));
    }

    @Test
    void licenceCannotBeChangedHere() throws Exception {
        // A PUT that names a path is answered with isSuccess false rather than an exception, while
        // a PUT with no path throws BadRequestException; the two fail in different ways.
        assertEquals(false, call(ResourceType.LICENSE, "PUT", "APIGatewayLicensePath", "/nowhere/licenseKey.xml").get("isSuccess"));
        assertThrows(BadRequestException.class, () -> call(ResourceType.LICENSE, "PUT"));
        // POST and DELETE are not served on this resource, so both throw MethodNotAllowedException
        // rather than answering a status.
        assertThrows(MethodNotAllowedException.class, () -> call(ResourceType.LICENSE, "POST"));
        assertThrows(MethodNotAllowedException.class, () -> call(ResourceType.LICENSE, "DELETE"));
    }
}
