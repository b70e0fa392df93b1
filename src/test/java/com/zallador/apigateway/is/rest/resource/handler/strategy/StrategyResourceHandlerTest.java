/*
 * Exercises the strategy resource through RestCalls, passing each body as a JSON string under the
 * json key. The lifecycle test posts a JWT_HSA strategy tied to the local authorization server,
 * reads its audience and finds it in the list. It then replaces the strategy with PUT, checks the
 * new audience in the PUT answer, and deletes it. A body without a name is refused.
 */
package com.zallador.apigateway.is.rest.resource.handler.strategy;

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
import com.zallador.pg.exceptions.NotFoundException;

class StrategyResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** A JWT strategy of the local authorization server: create, get, list, update, delete. */
    @Test
    void strategyLifecycle() throws Exception {
        String name = "strategytest-strategy-" + UUID.randomUUID();
        // The UUID keeps the name unique. The JSON is built by concatenation, which works here
        // because the name holds no quote characters.
        String id = value(call("POST", null, "json", "{\"type\":\"JWT_HSA\",\"name\":\"" + name
                + "\",\"authServerAlias\":\"local\",\"audience\":\"a1\"}"), "strategy", "id");
        assertEquals("a1", value(call("GET", id), "strategy", "audience"));
        assertTrue(Arrays.stream((IData[]) value(call("GET", null), "strategies")).anyMatch(s -> id.equals(value(s, "id"))));
        // PUT answers with the updated strategy, so the new audience a2 is read from the PUT
        // response itself.
        assertEquals("a2", value(call("PUT", id, "json", "{\"type\":\"JWT_HSA\",\"name\":\"" + name
                + "\",\"authServerAlias\":\"local\",\"audience\":\"a2\"}"), "strategy", "audience"));
        call("DELETE", id);
        assertEquals(204, RestCalls.status);
        // After DELETE, a GET by id throws NotFoundException.
        assertThrows(NotFoundException.class, () -> call("GET", id));
    }

    /** A strategy without a name is refused with 400. */
    @Test
    void strategyWithoutNameIsRefused() {
        // The body has a type and server alias but no name, which is enough for a 400.
        assertThrows(BadRequestException.class, () -> call("POST", null, "json", "{\"type\":\"JWT_HSA\",\"authServerAlias\":\"local\"}"));
    }

    /**
     * Fixes the STRATEGY type and passes null as the fourth argument for every call in this class.
     */
    private static IData call(String method, String id, Object... values) throws Exception {
        return RestCalls.call(ResourceType.STRATEGY, method, id, null, values);
    }
}
