/*
 * Creates a host user through POST /user and checks POST /authenticate with that user's right
 * password, with a wrong password and with an unknown user; the user is deleted in finally. The
 * helper builds the call's name/value arguments and Base64-encodes the password as the endpoint
 * receives it.
 */
package com.zallador.apigateway.is.rest.resource.handler.umc;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.pg.security.AuthorizationException;

class AuthenticateResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    /** POST /authenticate: the host user's right password is authenticated; a wrong one or an unknown user is refused. */
    @Test
    void userIsAuthenticatedByItsPasswordOnly() throws Exception {
        String userId = (String) call(ResourceType.USER, "POST", "loginId", "authUser1", "password", "Secret1!")
                .get("id");
        try {
            HandlerCall answer = authenticate("authUser1", "Secret1!", "includeGroups", "true");
            assertEquals("Authenticated", answer.get("status"));
            assertEquals("authUser1", answer.get("user"));
            // The answer reports an expiry of "60".
            assertEquals("60", answer.get("expires"));
            // The new user joined no group, so only Everybody is listed.
            assertArrayEquals(new Object[] {"Everybody"}, (Object[]) answer.get("groups"));
            // The decoded password does not stay in the answer.
            assertNull(answer.get("password"));

            // A wrong password and an unknown user both end in the same AuthorizationException.
            assertThrows(AuthorizationException.class, () -> authenticate("authUser1", "Secret2!"));
            assertThrows(AuthorizationException.class, () -> authenticate("authNoSuchUser", "Secret1!"));
        } finally {
            call(ResourceType.USER, "DELETE", "$resourceID", userId);
        }
    }

    /**
     * Puts userid and the UTF-8, Base64-encoded password first, then appends any extra name/value
     * pairs. For example, more = {"includeGroups", "true"} gives an array of six.
     */
    private static HandlerCall authenticate(String user, String password, Object... more) throws Exception {
        Object[] values = new Object[4 + more.length];
        values[0] = "userid";
        values[1] = user;
        values[2] = "password";
        values[3] = Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
        System.arraycopy(more, 0, values, 4, more.length);
        return call(ResourceType.AUTHENTICATE, "POST", values);
    }
}
