/*
 * Checks the tags search against a real API. The test creates an OpenAPI API whose only tag is a
 * fresh random name, searches tags for it through the REST call helpers, and then deletes the API
 * again. RestCalls.start runs once before the test.
 */
package com.zallador.apigateway.is.rest.resource.handler.tags;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;

class TagsResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** The tag of a new API is found by a search on part of it. */
    @Test
    void apiTagIsFound() throws Exception {
        // The random UUID makes the tag unique, so the search can only match this one tag even
        // when other APIs already carry tags.
        String tag = "tagstestTag" + UUID.randomUUID();
        IData definition = doc("openapi", "3.0.1", "info", doc("title", tag, "version", "1.0"),
                "tags", new IData[] { doc("name", tag) },
                "paths", doc("/pets", doc("get", doc("responses", doc("200", doc("description", "ok"))))));
        String apiId = value(call(ResourceType.API, "POST", null, null, "type", "openapi", "apiDefinition", definition,
                "apiName", tag), "apiResponse", "api", "id");
        // The search term drops the first three characters and is upper-cased. A hit therefore
        // shows that a part of the tag, in another case, finds it: "tagstestTagab12…" is searched
        // as "STESTTAGAB12…".
        Object tags = value(call(ResourceType.TAGS, "GET", null, null, "searchTags", tag.substring(3).toUpperCase(), "size", "5"), "tags");
        assertArrayEquals(new Object[] { tag }, (Object[]) tags);
        // Without a size the configured default size applies.
        assertArrayEquals(new Object[] { tag }, (Object[]) value(call(ResourceType.TAGS, "GET", null, null, "searchTags", tag), "tags"));
        // The id used here was read from apiResponse.api.id in the create answer.
        call(ResourceType.API, "DELETE", apiId, null);
    }
}
