/*
 * Tests the asset owner change. An API created for the purpose is handed to a new owner and read
 * back, and the finally block deletes it whether or not the assertions pass. A second test sends
 * four owner-change bodies that each lack or add something, and expects every one to be refused.
 */
package com.zallador.apigateway.is.rest.resource.handler.assets;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.exceptions.BadRequestException;

class AssetsResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    @Test
    void ownerOfAnApiIsChanged() throws Exception {
        String id = RestCalls.createApi("assetstestOwnedApi");
        try {
            // The answer lists the changed ids under the asset type key, here api, so changing one
            // API gives a one-element list.
            List<?> changed = value(call(ResourceType.ASSET, "POST", "owner", null, "json", "{\"assetType\": \"api\","
                    + " \"assetIds\": [\"" + id + "\"], \"newOwner\": \"assetstestNewOwner\"}"), "api");
            assertEquals(List.of(id), changed);
            assertEquals("assetstestNewOwner", value(call(ResourceType.API, "GET", id, null), "apiResponse", "api", "owner"));
        } finally {
            call(ResourceType.API, "DELETE", id, null);
        }
    }

    @Test
    void incompleteRequestsAreRefused() {
        assertThrows(BadRequestException.class, () -> call(ResourceType.ASSET, "POST", "owner", null,
                "json", "{\"assetType\": \"api\", \"assetIds\": [\"x\"]}"));
        assertThrows(BadRequestException.class, () -> call(ResourceType.ASSET, "POST", "owner", null,
                "json", "{\"assetType\": \"api\", \"newOwner\": \"a\"}"));
        // This body is complete apart from an added currentOwner, which still makes the request
        // bad.
        assertThrows(BadRequestException.class, () -> call(ResourceType.ASSET, "POST", "owner", null,
                "json", "{\"assetType\": \"api\", \"newOwner\": \"a\", \"currentOwner\": \"b\", \"assetIds\": [\"x\"]}"));
        // The first request lacks newOwner, the second lacks assetIds, and this one lacks
        // assetType.
        assertThrows(BadRequestException.class, () -> call(ResourceType.ASSET, "POST", "owner", null,
                "json", "{\"newOwner\": \"a\", \"assetIds\": [\"x\"]}"));
    }
}
