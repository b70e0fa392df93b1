/*
 * Drives the alias resource through RestCalls with ResourceType.ALIAS and no sub-path. Aliases are
 * created, read, listed, updated and deleted, name clashes and stage moves are checked, and
 * malformed requests are matched to the exception the handler throws. Names carry a random UUID so
 * aliases stored by other runs do not clash, and the stage test deletes its aliases in a finally
 * block.
 */
package com.zallador.apigateway.is.rest.resource.handler.alias;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;

class AliasResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** A simple and an endpoint alias: create, get, list, update, delete. */
    @Test
    void simpleAndEndpointAliases() throws Exception {
        String name = "aliastest-alias-" + UUID.randomUUID();
        String simple = value(call("POST", null, "name", name, "type", "simple", "value", "v1"), "alias", "id");
        String endpoint = value(call("POST", null, "name", name + "-ep", "type", "endpoint", "endPointURI", "http://127.0.0.1:1/e",
                "connectionTimeout", 10), "alias", "id");
        assertEquals("v1", value(call("GET", simple), "alias", "value"));
        assertEquals("http://127.0.0.1:1/e", value(call("GET", endpoint), "alias", "endPointURI"));
        // A GET without an id lists the aliases as an IData array under alias, and the endpoint
        // alias must be among them.
        assertTrue(Arrays.stream((IData[]) value(call("GET", null), "alias")).anyMatch(a -> endpoint.equals(value(a, "id"))));

        assertEquals("v2", value(call("PUT", simple, "name", name, "type", "simple", "value", "v2"), "alias", "value"));
        // Names are unique.
        assertThrows(BadRequestException.class, () -> call("POST", null, "name", " " + name + " ", "type", "simple", "value", "v"));

        call("DELETE", simple);
        call("DELETE", endpoint);
        // RestCalls.status holds only the last call's code, here that of the endpoint delete.
        assertEquals(204, RestCalls.status);
        assertThrows(NotFoundException.class, () -> call("GET", simple));
    }

    /** Moving an alias without a stage onto a stage that already has an alias of its name is refused. */
    @Test
    void aStageThatHasTheNameIsRefused() throws Exception {
        String name = "aliastest-stage-" + UUID.randomUUID();
        String plain = value(call("POST", null, "name", name, "type", "simple", "value", "v1"), "alias", "id");
        // The second alias reuses the name but has stage dev, which the handler accepts, so the
        // clash arises only when the plain alias is moved onto dev.
        String staged = value(call("POST", null, "name", name, "type", "simple", "value", "v2", "stage", "dev"), "alias", "id");
        try {
            assertThrows(BadRequestException.class,
                    () -> call("PUT", plain, "name", name, "type", "simple", "value", "v1", "stage", "dev"));
        } finally {
            call("DELETE", plain);
            call("DELETE", staged);
        }
    }

    /** An unknown type (400), an unknown alias (404), PUT and DELETE without an id (405). */
    @Test
    void badRequestsAreRefused() {
        assertThrows(BadRequestException.class, () -> call("POST", null, "name", "aliastest-bad", "type", "aliastestNoType"));
        assertThrows(NotFoundException.class, () -> call("GET", "aliastest-no-alias"));
        // Without an id, PUT and DELETE are refused with 405 rather than 404.
        assertThrows(MethodNotAllowedException.class, () -> call("PUT", null, "name", "aliastest-bad", "type", "simple"));
        assertThrows(MethodNotAllowedException.class, () -> call("DELETE", null));
    }

    /**
     * Every request here targets the alias resource with no $path.
     */
    private static IData call(String method, String id, Object... values) throws Exception {
        return RestCalls.call(ResourceType.ALIAS, method, id, null, values);
    }
}
