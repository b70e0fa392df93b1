/*
 * Tests the policy assertion resource through RestCalls, whose value helper walks nested keys of
 * an answer. One test creates an assertion under a random name, reads it by its returned id, finds
 * it in the list, deletes it and expects a later read to fail. The other test leaves out the
 * assertion type and expects a bad request.
 */
package com.zallador.apigateway.is.rest.resource.handler.assertion;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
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

class AssertionResourceHandlerTest {

    /**
     * The smallest policy document: an empty wsp:Policy element in the WS-Policy namespace.
     */
    private static final String POLICY = "<wsp:Policy xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"/>";

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** A policy assertion: create, get, list, delete. */
    @Test
    void assertionLifecycle() throws Exception {
        // A random suffix keeps the name from colliding with assertions left by earlier runs.
        String name = "assertiontest-assertion-" + UUID.randomUUID();
        String id = value(call(ResourceType.ASSERTION, "POST", null, null, "configurationName", name,
                "configurationElement", POLICY, "assertionType", "policyAssertion"), "assertionConfiguration", "configurationId");
        assertEquals(name, value(call(ResourceType.ASSERTION, "GET", id, null), "assertionConfiguration", "configurationName"));
        IData[] all = value(call(ResourceType.ASSERTION, "GET", null, null), "assertionConfigurations");
        assertTrue(Arrays.stream(all).anyMatch(a -> id.equals(value(a, "configurationId"))));

        call(ResourceType.ASSERTION, "DELETE", id, null);
        // The status of the last call is kept in a static field, so it has to be read right after
        // the delete.
        assertEquals(204, RestCalls.status);
        assertThrows(NotFoundException.class, () -> call(ResourceType.ASSERTION, "GET", id, null));
    }

    /** An assertion without its type is a bad request, like one without a name. */
    @Test
    void assertionWithoutTypeIsRefused() {
        assertThrows(BadRequestException.class, () -> call(ResourceType.ASSERTION, "POST", null, null,
                "configurationName", "assertiontest-assertion-" + UUID.randomUUID(), "configurationElement", POLICY));
    }
}
