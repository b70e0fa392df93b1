/*
 * Checks the master password resource through HandlerCall.call. It covers a round trip of the
 * expiry interval, a reset, and an update that only passes with the current password, plus
 * refusals for a missing field, an unknown operation and a wrong method. Passwords travel
 * Base64-encoded by b64. The update test ends by setting the password back to manage, the value it
 * takes as current after its reset, so the test can run again.
 */
package com.zallador.apigateway.is.rest.resource.handler.password;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.ServiceException;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;

class PasswordResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    /**
     * Encodes the UTF-8 bytes of text as standard Base64, the form in which the update operation
     * receives oldPassword and newPassword.
     */
    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void masterPasswordIsChangedOnlyWithTheOldOne() throws Exception {
        call(ResourceType.MASTER_PASSWORD, "PUT", "$resourceID", "setExpiry", "expireInterval", "30");
        assertEquals("30", call(ResourceType.MASTER_PASSWORD, "GET").get("expireInterval"));
        // After this reset, the test treats manage as the current password.
        call(ResourceType.MASTER_PASSWORD, "PUT", "$resourceID", "reset");
        call(ResourceType.MASTER_PASSWORD, "PUT", "$resourceID", "update", "oldPassword", b64("manage"),
                "newPassword", b64("s3cret!"));
        // Once the update above has taken, manage is no longer current, so the same request now
        // fails.
        assertThrows(ServiceException.class, () -> call(ResourceType.MASTER_PASSWORD, "PUT", "$resourceID", "update",
                "oldPassword", b64("manage"), "newPassword", b64("other")));
        assertEquals("Master password updated", call(ResourceType.MASTER_PASSWORD, "PUT", "$resourceID", "update",
                "oldPassword", b64("s3cret!"), "newPassword", b64("manage")).get("message"));
    }

    @Test
    void requestsOutsideTheOperationsAreRefused() {
        // An update without newPassword is a bad request, the unknown operation x is one too, and
        // update reached by GET is not allowed.
        assertThrows(BadRequestException.class, () -> call(ResourceType.MASTER_PASSWORD, "PUT", "$resourceID",
                "update", "oldPassword", b64("manage")));
        assertThrows(BadRequestException.class, () -> call(ResourceType.MASTER_PASSWORD, "PUT", "$resourceID", "x"));
        assertThrows(MethodNotAllowedException.class, () -> call(ResourceType.MASTER_PASSWORD, "GET",
                "$resourceID", "update"));
    }
}
