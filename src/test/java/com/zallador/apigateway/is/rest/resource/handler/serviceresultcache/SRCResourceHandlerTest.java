/*
 * Puts entries straight into CacheManager's service result cache, keyed by API id plus a suffix.
 * It then checks that the service result cache resource counts them by API id or by API name and
 * version, and clears them by name and version. Each test creates its own API and deletes it in a
 * finally block, so the API is removed even when an assertion fails.
 */
package com.zallador.apigateway.is.rest.resource.handler.serviceresultcache;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.cache.ServiceResultPayloadUnit;
import com.zallador.pg.pgmen.cache.CacheManager;

class SRCResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** The cached results of an API (as the runtime caches them, under its id) are counted and cleared. */
    @Test
    void cachedResultsOfAnApiAreCountedAndCleared() throws Exception {
        String id = RestCalls.createApi("cachetestCachedApi");
        try {
            // Two entries are added under the keys id/a and id/b. Both ServiceResultPayloadUnit
            // values carry this API's id, which the counts below rely on.
            CacheManager.instance().getServiceResultCache().put(id + "/a", new ServiceResultPayloadUnit(id, "a"));
            CacheManager.instance().getServiceResultCache().put(id + "/b", new ServiceResultPayloadUnit(id, "b"));
            assertEquals(2, (int) value(call(ResourceType.SERVICE_RESULT_CACHE, "GET", id, null), "Cache size"));
            // Name cachetestCachedApi with version 1.0 resolves to the API created above and sees
            // the same two entries. Version 2.0 counts 0 rather than throwing.
            assertEquals(2, (int) value(call(ResourceType.SERVICE_RESULT_CACHE, "GET", null, null,
                    "apiName", "cachetestCachedApi", "apiVersion", "1.0"), "Cache size"));
            assertEquals(0, (int) value(call(ResourceType.SERVICE_RESULT_CACHE, "GET", null, null,
                    "apiName", "cachetestCachedApi", "apiVersion", "2.0"), "Cache size"));

            call(ResourceType.SERVICE_RESULT_CACHE, "DELETE", null, null, "apiName", "cachetestCachedApi", "apiVersion", "1.0");
            // The DELETE answers 204, and the count by id that follows is 0, so both entries were
            // cleared.
            assertEquals(204, (int) RestCalls.status);
            assertEquals(0, (int) value(call(ResourceType.SERVICE_RESULT_CACHE, "GET", id, null), "Cache size"));
        } finally {
            call(ResourceType.API, "DELETE", id, null);
        }
    }

    /** An API with no cached results counts 0, asked by name and version. */
    @Test
    void apiWithoutCachedResultsCountsZero() throws Exception {
        String id = RestCalls.createApi("cachetestUncachedApi");
        try {
            assertEquals(0, (int) value(call(ResourceType.SERVICE_RESULT_CACHE, "GET", null, null,
                    "apiName", "cachetestUncachedApi", "apiVersion", "1.0"), "Cache size"));
        } finally {
            call(ResourceType.API, "DELETE", id, null);
        }
    }
}
