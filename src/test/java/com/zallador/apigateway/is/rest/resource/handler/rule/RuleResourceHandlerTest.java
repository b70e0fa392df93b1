/*
 * Exercises the rule resource through RestCalls, which answers each call with an IData document
 * whose nested values are read with value. One test creates a team assignment rule, reads it back
 * by id, finds it in a list filtered by rule type, and deletes it. The other test shows that rule
 * types are matched with case sensitivity.
 */
package com.zallador.apigateway.is.rest.resource.handler.rule;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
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

class RuleResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** A team assignment rule: create, get, list by type, delete. */
    @Test
    void ruleLifecycle() throws Exception {
        // The random UUID suffix keeps the name unique, so the rule's single expression matches
        // only an API of this exact name.
        String name = "ruletest-rule-" + UUID.randomUUID();
        // The rule assigns APIs whose apiName equals the rule's own name to the Administrators
        // team. The new id is read from rule.id in the answer.
        String id = value(call(ResourceType.RULE, "POST", null, null, "ruleType", "teamAssignmentRule", "name", name,
                "attributeContexts", new String[] { "apis" }, "ruleLogicalOperator", "AND",
                "ruleExpressions", new IData[] { doc("attributeName", "apiName", "operator", "EQUALS", "attributeValue", name) },
                "teamsAssigned", new String[] { "Administrators" }), "rule", "id");
        assertEquals(name, value(call(ResourceType.RULE, "GET", id, null), "rule", "name"));
        IData[] rules = value(call(ResourceType.RULE, "GET", null, null, "ruleType", "teamAssignmentRule"), "rule");
        // The list may hold other rules of the same type, so the check only asks that one entry
        // carries the new id.
        assertTrue(Arrays.stream(rules).anyMatch(r -> id.equals(value(r, "id"))));

        call(ResourceType.RULE, "DELETE", id, null);
        assertEquals(204, RestCalls.status);
        // After deletion, a GET by id throws NotFoundException instead of answering an empty
        // document.
        assertThrows(NotFoundException.class, () -> call(ResourceType.RULE, "GET", id, null));
    }

    @Test
    void anUnknownRuleTypeIsABadRequest() {
        // This type differs from teamAssignmentRule only in the case of its first letter, and it
        // is refused.
        assertThrows(BadRequestException.class, () -> call(ResourceType.RULE, "GET", null, null, "ruleType", "TeamAssignmentRule"));
    }
}
