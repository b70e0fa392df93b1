package com.zallador.apigateway.is.rest.resource.handler.searchQuery;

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
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;

class SearchQueryResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** A saved search query: create, get, update, delete. */
    @Test
    void savedQueryLifecycle() throws Exception {
        String name = "querytest-query-" + UUID.randomUUID();
        String id = value(call("POST", null, "name", name, "types", new String[] { "api" }), "searchQuery", "id");
        assertEquals(name, value(call("GET", id), "searchQuery", "name"));
        call("PUT", id, "name", name, "types", new String[] { "api", "alias" });
        assertEquals(2, ((Object[]) value(call("GET", id), "searchQuery", "types")).length);
        call("DELETE", id);
        assertEquals(204, RestCalls.status);
        assertThrows(NotFoundException.class, () -> call("GET", id));
    }

    /** No types (400), an unknown query (404), PUT and DELETE without an id (405), a body id other than the path's (400). */
    @Test
    void badRequestsAreRefused() {
        assertThrows(BadRequestException.class, () -> call("POST", null, "name", "querytest-query"));
        assertThrows(NotFoundException.class, () -> call("DELETE", "querytest-no-query"));
        assertThrows(MethodNotAllowedException.class, () -> call("PUT", null, "name", "querytest-query"));
        assertThrows(MethodNotAllowedException.class, () -> call("DELETE", null));
        assertThrows(BadRequestException.class, () -> call("PUT", "querytest-a", "id", "querytest-b", "name", "querytest-query"));
    }

    /** PUT of an id that names no search query is not found. */
    @Test
    void updateOfUnknownQueryIsNotFound() {
        assertThrows(NotFoundException.class, () -> call("PUT", "querytest-no-query", "name", "querytest-query", "types", new String[] { "api" }));
    }

    /** PUT answers with the query as stored: the manager fills in the id and the default condition. */
    @Test
    void updateAnswersTheStoredQuery() throws Exception {
        String name = "querytest-query-" + UUID.randomUUID();
        String id = value(call("POST", null, "name", name, "types", new String[] { "api" }), "searchQuery", "id");
        IData updated = call("PUT", id, "name", name, "types", new String[] { "api", "alias" });
        assertEquals(id, value(updated, "searchQuery", "id"));
        call("DELETE", id);
    }

    /** A PUT body with a condition but no id is stored under, and carries, the path's id. */
    @Test
    void updateWithConditionKeepsTheId() throws Exception {
        String name = "querytest-query-" + UUID.randomUUID();
        String id = value(call("POST", null, "name", name, "types", new String[] { "api" }), "searchQuery", "id");
        assertEquals(id, value(call("PUT", id, "name", name, "types", new String[] { "api" }, "condition", "and"), "searchQuery", "id"));
        assertEquals(id, value(call("GET", id), "searchQuery", "id"));
        call("DELETE", id);
    }

    private static IData call(String method, String id, Object... values) throws Exception {
        return RestCalls.call(ResourceType.SEARCH_QUERY, method, id, null, values);
    }
}
