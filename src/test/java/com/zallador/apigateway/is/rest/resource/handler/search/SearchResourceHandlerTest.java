package com.zallador.apigateway.is.rest.resource.handler.search;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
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

class SearchResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /**
     * POST /search/_count finds an API by its name, and by a pattern on its name's keyword field (which keeps the
     * pattern's case), and no longer once it is deleted.
     */
    @Test
    void countsApisByName() throws Exception {
        String name = "Searchtest-Search-" + UUID.randomUUID();
        String apiId = RestCalls.createApi(name);
        assertEquals(1L, count("apiName", name));
        assertEquals(1L, count("apiName.keyword", name.substring(0, 20) + ".*"));
        RestCalls.call(ResourceType.API, "DELETE", apiId, null);
        assertEquals(0L, count("apiName", name));
    }

    /**
     * Two OR scopes, each a comma list: an API counts when its name is in the first list and its version in the
     * second, so a version list that misses the APIs' version finds none of them. A range scope keeps its range.
     */
    @Test
    void eachOrScopeKeepsItsOwnCriterion() throws Exception {
        String first = "Searchtest-Or-" + UUID.randomUUID();
        String second = "Searchtest-Or-" + UUID.randomUUID();
        String firstId = RestCalls.createApi(first);
        String secondId = RestCalls.createApi(second);
        assertEquals(0L, countOr(first + "," + second, "2.0,3.0"));
        assertEquals(2L, countOr(first + "," + second, "3.0,1.0"));
        // A range scope next to an OR scope keeps its range.
        assertEquals(2L, ((Number) value(call(ResourceType.SEARCH, "POST", "_count", null, "types", new String[] { "api" },
                "condition", "and", "scope", new IData[] { doc("attributeName", "OR:apiName", "keyword", first + "," + second),
                        doc("attributeName", "systemVersion", "range", doc("from", 1L, "to", 100L)) }), "api")).longValue());
        RestCalls.call(ResourceType.API, "DELETE", firstId, null);
        RestCalls.call(ResourceType.API, "DELETE", secondId, null);
    }

    /** No types, only unknown types, two scopes without a condition, or an unknown condition: 400. */
    @Test
    void badRequestsAreRefused() {
        IData[] scopes = { doc("attributeName", "apiName", "keyword", "a"), doc("attributeName", "apiName", "keyword", "b") };
        assertThrows(BadRequestException.class, () -> call(ResourceType.SEARCH, "POST", null, null));
        assertThrows(BadRequestException.class, () -> call(ResourceType.SEARCH, "POST", null, null, "types", new String[] { "searchtest" }));
        assertThrows(BadRequestException.class, () -> call(ResourceType.SEARCH, "POST", null, null,
                "types", new String[] { "api" }, "scope", scopes));
        assertThrows(BadRequestException.class, () -> call(ResourceType.SEARCH, "POST", null, null,
                "types", new String[] { "api" }, "scope", scopes, "condition", "xor"));
    }

    /** An aggregation that does not map (an unknown metrics type) is refused, not dropped from the answer. */
    @Test
    void unmappableAggregationIsRefused() {
        IData[] aggregations = { doc("type", "metrics", "name", "searchtestmax", "metricsType", "max", "fields", "searchtestnone"),
                doc("type", "metrics", "name", "searchtestmedian", "metricsType", "median", "fields", "searchtestnone") };
        assertThrows(BadRequestException.class, () -> call(ResourceType.SEARCH, "POST", "_aggregations", null,
                "types", new String[] { "api" }, "aggregations", aggregations));
    }

    private static long countOr(String names, String versions) throws Exception {
        return ((Number) value(call(ResourceType.SEARCH, "POST", "_count", null, "types", new String[] { "api" }, "condition", "and",
                "scope", new IData[] { doc("attributeName", "OR:apiName", "keyword", names),
                        doc("attributeName", "OR:apiVersion", "keyword", versions) }), "api")).longValue();
    }

    private static long count(String attribute, String pattern) throws Exception {
        return ((Number) value(call(ResourceType.SEARCH, "POST", "_count", null, "types", new String[] { "api" },
                "scope", new IData[] { doc("attributeName", attribute, "keyword", pattern) }), "api")).longValue();
    }
}
