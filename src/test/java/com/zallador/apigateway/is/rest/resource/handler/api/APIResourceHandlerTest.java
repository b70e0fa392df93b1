/*
 * Runs the API resource through RestCalls with ResourceType.API, where the id and the sub-path
 * (activate, deactivate, versions) select the operation. OpenAPI definitions are written to temp
 * files and passed by their file URI, so the handler reads them itself, and each temp file is
 * removed in a finally block. The tests cover the full lifecycle, server-variable endpoints and
 * refused requests.
 */
package com.zallador.apigateway.is.rest.resource.handler.api;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;

class APIResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** POST /apis from an OpenAPI file, then get, list, activate, deactivate, version and delete, as a client would. */
    @Test
    void openApiFileToActiveApiAndBack() throws Exception {
        String name = "apitest-pets-" + UUID.randomUUID();
        Path file = Files.createTempFile("apitest-openapi", ".json");
        try {
            Files.writeString(file, "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"Pets\",\"version\":\"1.0\"},"
                    + "\"servers\":[{\"url\":\"http://127.0.0.1:1/pets\"}],"
                    + "\"paths\":{\"/pets\":{\"get\":{\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}");
            // With no id and no sub-path, POST creates the API, and the answer nests the new id at
            // apiResponse.api.id.
            IData created = call("POST", null, null, "type", "openapi", "url", file.toUri().toString(), "apiName", name);
            String id = value(created, "apiResponse", "api", "id");
            IData api = value(call("GET", id, null), "apiResponse", "api");
            assertEquals(name, value(api, "apiName"));
            assertTrue(value(api, "apiDefinition", "paths", "/pets") instanceof IData);
            // A GET with neither id nor path lists the APIs as an IData array under apiResponse.
            assertTrue(Arrays.stream(IDataUtil.getIDataArray(call("GET", null, null).getCursor(), "apiResponse"))
                    .anyMatch(r -> id.equals(value(r, "api", "id"))));

            // PUT on the activate sub-path answers with the updated API, whose isActive is Boolean
            // TRUE.
            assertEquals(Boolean.TRUE, value(call("PUT", id, "activate"), "apiResponse", "api", "isActive"));
            // An active API is neither activated again nor deleted.
            assertThrows(Exception.class, () -> call("PUT", id, "activate"));
            assertThrows(Exception.class, () -> call("DELETE", id, null));
            // The API must be inactive again before the deletes at the end, since the handler
            // refuses to delete an active API.
            assertEquals(Boolean.FALSE, value(call("PUT", id, "deactivate"), "apiResponse", "api", "isActive"));

            // POST on versions with newApiVersion makes a copy with its own id, so the version
            // list then holds two entries.
            String v2 = value(call("POST", id, "versions", "newApiVersion", "2.0"), "apiResponse", "api", "id");
            assertEquals(2, IDataUtil.getIDataArray(call("GET", id, "versions").getCursor(), "apiResponse").length);

            // Each version is deleted by its own id, and each answer reports SUCCESS.
            assertEquals("SUCCESS", value(call("DELETE", v2, null), "apiResponse", "responseStatus"));
            assertEquals("SUCCESS", value(call("DELETE", id, null), "apiResponse", "responseStatus"));
            assertThrows(NotFoundException.class, () -> call("GET", id, null));
        } finally {
            Files.delete(file);
        }
    }

    /** A server URL whose variable lists enum values gives one native endpoint per value. */
    @Test
    void serverVariableEnumGivesEachEndpoint() throws Exception {
        Path file = Files.createTempFile("apitest-openapi", ".json");
        try {
            // The server URL has an {env} variable whose enum is a and b, with default a.
            Files.writeString(file, "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"Envs\",\"version\":\"1.0\"},"
                    + "\"servers\":[{\"url\":\"http://127.0.0.1:1/{env}\",\"variables\":{\"env\":{\"default\":\"a\",\"enum\":[\"a\",\"b\"]}}}],"
                    + "\"paths\":{\"/pets\":{\"get\":{\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}");
            String id = value(call("POST", null, null, "type", "openapi", "url", file.toUri().toString(),
                    "apiName", "apitest-envs-" + UUID.randomUUID()), "apiResponse", "api", "id");
            try {
                IData api = value(call("GET", id, null), "apiResponse", "api");
                // An endpoint ending in /b shows that the non-default enum value is expanded too,
                // not only the default.
                assertTrue(Arrays.stream(IDataUtil.getIDataArray(api.getCursor(), "nativeEndpoint"))
                        .anyMatch(e -> "http://127.0.0.1:1/b".equals(value(e, "uri"))));
            } finally {
                call("DELETE", id, null);
            }
        } finally {
            Files.delete(file);
        }
    }

    /** Requests the handler refuses: no definition (400), an unknown API (404), DELETE on a sub-path (405). */
    @Test
    void badRequestsAreRefused() {
        assertThrows(BadRequestException.class, () -> call("POST", null, null, "type", "openapi", "apiName", "apitest-none"));
        assertThrows(NotFoundException.class, () -> call("PUT", "apitest-no-such-api", "activate"));
        // The expected 405 rather than 404 means the sub-path is refused before the unknown id is
        // looked up.
        assertThrows(MethodNotAllowedException.class, () -> call("DELETE", "apitest-no-such-api", "activate"));
    }

    /**
     * id or path may be null, and RestCalls then leaves $resourceID or $path out of the pipeline.
     */
    private static IData call(String method, String id, String path, Object... values) throws Exception {
        return RestCalls.call(ResourceType.API, method, id, path, values);
    }
}
