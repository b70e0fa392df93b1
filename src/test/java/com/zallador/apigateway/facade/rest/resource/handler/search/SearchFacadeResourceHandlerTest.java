/*
 * Checks that a search facade POST with no search fields returns both an API and an application
 * created just before it. The ids found in searchResult are gathered into one list, so either kind
 * can match. Both assets are removed in a finally block, so a failed assertion does not leave them
 * behind.
 */
package com.zallador.apigateway.facade.rest.resource.handler.search;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;

class SearchFacadeResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** A search without a type lists both the APIs and the applications. */
    @Test
    void searchWithoutTypeListsApisAndApplications() throws Exception {
        String name = "facadesearchtest-" + UUID.randomUUID();
        String apiId = RestCalls.createApi(name);
        String appId = value(RestCalls.call(ResourceType.APPLICATION, "POST", null, null, "name", name), "id");
        try {
            // No type or query is passed, so the search is not limited to one kind of asset.
            IData[] found = value(RestCalls.call(ResourceType.SEARCH_FACADE, "POST", null, null), "searchResult");
            // The id of every result is gathered without filtering by type; the message shows the
            // whole list if the check fails.
            List<Object> ids = Arrays.asList(Arrays.stream(found).map(entry -> value(entry, "id")).toArray());
            assertTrue(ids.contains(apiId) && ids.contains(appId), ids.toString());
        } finally {
            RestCalls.call(ResourceType.APPLICATION, "DELETE", appId, null);
            RestCalls.call(ResourceType.API, "DELETE", apiId, null, "forceDelete", "true");
        }
    }
}
