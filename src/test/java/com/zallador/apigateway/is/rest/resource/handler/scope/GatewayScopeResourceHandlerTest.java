/*
 * Creates an API for a gateway scope to cover, then creates, reads, lists and deletes an OAuth2
 * scope over it through RestCalls. The API is deleted after its scope.
 */
package com.zallador.apigateway.is.rest.resource.handler.scope;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;

class GatewayScopeResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** An OAuth2 scope over an API: create, get, list, delete. */
    @Test
    void scopeLifecycle() throws Exception {
        String name = "scopetest-scope-" + UUID.randomUUID();
        // The scope's apiScopes field takes API ids, so the API must exist before the scope is
        // posted.
        String apiId = RestCalls.createApi(name);
        String id = value(call(ResourceType.GATEWAY_SCOPE, "POST", null, null, "scopeName", name,
                "scopeDescription", "scopetest", "apiScopes", new String[] { apiId }), "scope", "id");
        assertEquals(name, value(call(ResourceType.GATEWAY_SCOPE, "GET", id, null), "scope", "scopeName"));
        IData[] scopes = value(call(ResourceType.GATEWAY_SCOPE, "GET", null, null), "scopes");
        assertTrue(Arrays.stream(scopes).anyMatch(s -> id.equals(value(s, "id"))));

        call(ResourceType.GATEWAY_SCOPE, "DELETE", id, null);
        assertEquals(204, RestCalls.status);
        // A GET of a deleted scope does not throw. It answers with a scope document that has no
        // id.
        assertNull(value(call(ResourceType.GATEWAY_SCOPE, "GET", id, null), "scope", "id"));
        // The API is removed only after its scope is gone. With no finally block, it is left in
        // place if an assertion above fails.
        call(ResourceType.API, "DELETE", apiId, null);
    }
}
