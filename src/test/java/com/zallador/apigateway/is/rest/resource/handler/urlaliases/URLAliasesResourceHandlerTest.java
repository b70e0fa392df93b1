/*
 * Runs a URL alias through create, get, update and delete with the REST helper, checks that
 * malformed aliases are refused, and checks that a delete through the manager leaves access
 * checking on. The local call helper sends every request to URLALIAS_SETTINGS with null for both
 * id arguments. RestCalls.status holds the status set by the last call.
 */
package com.zallador.apigateway.is.rest.resource.handler.urlaliases;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.zallador.apigateway.core.administration.ISURLAliasesManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;

class URLAliasesResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** A URL alias of the package: create, get, update, delete; once deleted it is unknown (400). */
    @Test
    void urlAliasLifecycle() throws Exception {
        String alias = "urlaliastest-url-" + UUID.randomUUID();
        call("POST", "alias", alias, "urlPath", "gateway/a/1", "package", "WmAPIGateway");
        // A create sets no explicit status, so the status stays null.
        assertNull(RestCalls.status);
        assertEquals("gateway/a/1", value(((IData[]) value(call("GET", "alias", alias), "urlAliases"))[0], "urlPath"));
        assertEquals("gateway/b/1", value(call("PUT", "alias", alias, "urlPath", "gateway/b/1", "package", "WmAPIGateway"), "urlPath"));
        // Names are unique.
        assertThrows(BadRequestException.class, () -> call("POST", "alias", alias, "urlPath", "c", "package", "WmAPIGateway"));
        // A successful delete sets 204.
        call("DELETE", "alias", alias);
        assertEquals(204, RestCalls.status);
        // A GET for the deleted alias does not throw; instead 400 is recorded as the status.
        call("GET", "alias", alias);
        assertEquals(400, RestCalls.status);
    }

    /** Another package, a name with special characters or a path starting with '/' are refused. */
    @Test
    void badRequestsAreRefused() {
        assertThrows(BadRequestException.class, () -> call("POST", "alias", "urlaliastest-url-x", "package", "WmOther"));
        assertThrows(BadRequestException.class, () -> call("POST", "alias", "urlaliastest url", "package", "WmAPIGateway"));
        assertThrows(BadRequestException.class, () -> call("POST", "alias", "urlaliastest-url-y", "urlPath", "/x", "package", "WmAPIGateway"));
    }

    /** Deleting an alias for a caller leaves access checking on the caller's invoke state on. */
    @Test
    void accessCheckStaysOnAfterAnAliasChange() throws Exception {
        // A fresh invoke state for Administrator is made current on this thread. finally clears
        // it, so later tests on the thread do not run as Administrator.
        InvokeState state = InvokeState.create();
        state.setUser(UserManager.getUser("Administrator"));
        InvokeState.setCurrentState(state);
        try {
            ((ISURLAliasesManager) BeanConfigUtil.getInstance().getBean("isurlAliasesManagerImpl"))
                    .delete("urlAliasTest-none", "Administrator");
            assertTrue(state.needAccessCheck());
        } finally {
            InvokeState.setCurrentState(null);
        }
    }

    private static IData call(String method, Object... values) throws Exception {
        return RestCalls.call(ResourceType.URLALIAS_SETTINGS, method, null, null, values);
    }
}
