/*
 * Drives the solution handler through HandlerCall in a single test. It creates a solution, changes
 * its description, reads it back, finds it in the list, deletes it, then reads and deletes again.
 * The licence check runs inside the test rather than in a BeforeAll method.
 */
package com.zallador.apigateway.is.rest.resource.handler.solution;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;

/** /solutions: named groups of gateway scopes. */
class SolutionResourceHandlerTest {

    @Test
    void solutionIsCreatedUpdatedListedAndDeleted() throws Exception {
        GatewayStart.behindLicenceCheck();
        String id = (String) call(ResourceType.SOLUTION, "POST", "json", "{\"name\":\"solutionTest\",\"description\":\"first\"}")
                .get("solution", "id");
        // The PUT carries the id under $resourceID and the full body again, with only the
        // description changed.
        call(ResourceType.SOLUTION, "PUT", "$resourceID", id, "json", "{\"name\":\"solutionTest\",\"description\":\"second\"}");
        assertEquals("second", call(ResourceType.SOLUTION, "GET", "$resourceID", id).get("solution", "description"));
        IData[] all = (IData[]) call(ResourceType.SOLUTION, "GET").get("solutions");
        assertTrue(Arrays.stream(all).anyMatch(solution -> id.equals(HandlerCall.value(solution, "id"))));

        assertEquals(204, call(ResourceType.SOLUTION, "DELETE", "$resourceID", id).status);
        // A GET of a deleted solution does not throw. Its answer has no id.
        assertEquals(null, call(ResourceType.SOLUTION, "GET", "$resourceID", id).get("solution", "id"));
        // A DELETE without a $resourceID answers status 404 instead of throwing.
        assertEquals(404, call(ResourceType.SOLUTION, "DELETE").status);
    }
}
