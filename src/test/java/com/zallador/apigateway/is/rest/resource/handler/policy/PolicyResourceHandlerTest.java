/*
 * Drives the policy, policy action, policy stage and policy action template resources through
 * RestCalls.call, with request bodies built as nested IData by doc. routing makes a
 * straightThroughRouting action for one endpoint. policy makes a SERVICE-scoped policy that
 * enforces one action id in the routing stage. errorMessage nests an error template four documents
 * deep. A policy refers to its action by id, so tests create the action first and delete the
 * policy afterwards; the lifecycle test shows that deleting a policy also removes its action.
 */
package com.zallador.apigateway.is.rest.resource.handler.policy;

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
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;

class PolicyResourceHandlerTest {

    /**
     * JUnit runs this once before any test in the class, and the calls below rely on it having
     * run.
     */
    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** The stages and templates a client reads, then a routing action in a policy: create, get, update, delete. */
    @Test
    void routingPolicyLifecycle() throws Exception {
        // One stage must have the stageKey routing, the stage in which the policies below enforce
        // their action.
        IData[] stages = value(call(ResourceType.POLICYSTAGE, "GET", null, null), "stages");
        assertTrue(Arrays.stream(stages).anyMatch(s -> "routing".equals(value(s, "stageKey"))));
        // The straightThroughRouting template is fetched with its key as the resource id, and it
        // must belong to the routing stage.
        assertEquals("routing", value(call(ResourceType.POLICYACTIONTEMPLATE, "GET", "straightThroughRouting", null),
                "policyActionTemplates", "stageSpecific"));

        // Creating the action returns its generated id under policyAction.id, and the later PUT
        // and GET address the action by that id.
        String actionId = value(call(ResourceType.POLICYACTION, "POST", null, null, "policyAction", routing("http://127.0.0.1:1/a")),
                "policyAction", "id");
        call(ResourceType.POLICYACTION, "PUT", actionId, null, "policyAction", routing("http://127.0.0.1:1/b"));
        IData action = value(call(ResourceType.POLICYACTION, "GET", actionId, null), "policyAction");
        // The PUT replaced the endpoint, so the first value of the first parameter must now be the
        // /b URI; values comes back as an Object array, hence the cast.
        assertEquals("http://127.0.0.1:1/b", ((Object[]) value(((IData[]) value(action, "parameters"))[0], "values"))[0]);

        String name = "policytest-policy-" + UUID.randomUUID();
        // The new policy enforces the action just created, and the PUT then renames it by adding
        // -2 to the name.
        String policyId = value(call(ResourceType.POLICY, "POST", null, null, "policy", policy(name, actionId)), "policy", "id");
        call(ResourceType.POLICY, "PUT", policyId, null, "policy", policy(name + "-2", actionId));
        IData policy = value(call(ResourceType.POLICY, "GET", policyId, null), "policy");
        // names is an array of value/locale documents, and its first entry must carry the renamed
        // value.
        assertEquals(name + "-2", value(((IData[]) value(policy, "names"))[0], "value"));
        // Listing with the policyIds filter set to this one id must yield exactly one policy.
        assertEquals(1, ((IData[]) value(call(ResourceType.POLICY, "GET", null, null, "policyIds", policyId), "policy")).length);

        call(ResourceType.POLICY, "DELETE", policyId, null);
        assertEquals(204, RestCalls.status);
        assertThrows(NotFoundException.class, () -> call(ResourceType.POLICY, "GET", policyId, null));
        // The policy's actions go with it.
        assertThrows(NotFoundException.class, () -> call(ResourceType.POLICYACTION, "GET", actionId, null));
    }

    /** The facade's policy save without a policyActions entry saves the policy as given. */
    @Test
    void facadePolicySaveWithoutPolicyActions() throws Exception {
        String actionId = value(call(ResourceType.POLICYACTION, "POST", null, null, "policyAction", routing("http://127.0.0.1:1/a")),
                "policyAction", "id");
        String name = "policytest-policy-" + UUID.randomUUID();
        // BUSINESS_SERVICE_POLICY is the facade resource; the name it saved is read back through
        // the plain POLICY resource, and only the policy is deleted afterwards.
        String policyId = value(call(ResourceType.BUSINESS_SERVICE_POLICY, "POST", null, null, "policy", policy(name, actionId)),
                "policy", "id");
        assertEquals(name, value(((IData[]) value(call(ResourceType.POLICY, "GET", policyId, null), "policy", "names"))[0], "value"));
        call(ResourceType.POLICY, "DELETE", policyId, null);
    }

    /** No body, an unknown template or an XSL document not in Base64 (400), unknown ids (404), PUT and DELETE on the collection (405). */
    @Test
    void badRequestsAreRefused() {
        // A POST with no policyAction body is a bad request, and so is one that names an unknown
        // template key.
        assertThrows(BadRequestException.class, () -> call(ResourceType.POLICYACTION, "POST", null, null));
        assertThrows(BadRequestException.class, () -> call(ResourceType.POLICYACTION, "POST", null, null,
                "policyAction", doc("templateKey", "policytestNoTemplate")));
        // The document parameter sits inside xsltDocument, which sits inside xsltTransformation,
        // and a value there that is not Base64 must be refused.
        assertThrows(BadRequestException.class, () -> call(ResourceType.POLICYACTION, "POST", null, null, "policyAction",
                doc("templateKey", "xsltTransformation", "parameters", new IData[] { doc("templateKey", "xsltDocument", "parameters",
                        new IData[] { doc("templateKey", "document", "values", new String[] { "not Base64" }) }) })));
        assertThrows(BadRequestException.class, () -> call(ResourceType.POLICY, "POST", null, null));
        assertThrows(NotFoundException.class, () -> call(ResourceType.POLICYACTIONTEMPLATE, "GET", "policytestNoTemplate", null));
        assertThrows(NotFoundException.class, () -> call(ResourceType.POLICY, "PUT", "policytest-no-policy", null));
        assertThrows(NotFoundException.class, () -> call(ResourceType.POLICYACTION, "DELETE", "policytest-no-action", null));
        // PUT and DELETE without a resource id address the collection and are not allowed, whereas
        // the same methods with an unknown id are not found.
        assertThrows(MethodNotAllowedException.class, () -> call(ResourceType.POLICY, "PUT", null, null));
        assertThrows(MethodNotAllowedException.class, () -> call(ResourceType.POLICYACTION, "DELETE", null, null));
    }

    /** A PUT on a policy's sub-path that names no operation is not allowed (405). */
    @Test
    void unknownPolicyOperationIsNotAllowed() throws Exception {
        String actionId = value(call(ResourceType.POLICYACTION, "POST", null, null, "policyAction", routing("http://127.0.0.1:1/a")),
                "policyAction", "id");
        String policyId = value(call(ResourceType.POLICY, "POST", null, null, "policy",
                policy("policytest-policy-" + UUID.randomUUID(), actionId)), "policy", "id");
        // rename names no operation, so a PUT on that sub-path is refused as not allowed rather
        // than taken as an update.
        assertThrows(MethodNotAllowedException.class, () -> call(ResourceType.POLICY, "PUT", policyId, "rename"));
        call(ResourceType.POLICY, "DELETE", policyId, null);
    }

    /** The validators wired for a template run: an error template reading an unknown variable is refused (400), a good one taken. */
    @Test
    void policyActionValidatorsRun() throws Exception {
        // response.colour is a variable the error template validator refuses, while a template
        // that reads response.statusCode is accepted.
        assertThrows(BadRequestException.class, () -> call(ResourceType.POLICYACTION, "POST", null, null, "policyAction",
                errorMessage("${response.colour}")));
        String actionId = value(call(ResourceType.POLICYACTION, "POST", null, null, "policyAction",
                errorMessage("failed: ${response.statusCode}")), "policyAction", "id");
        // The accepted action is deleted so it does not outlive the test.
        call(ResourceType.POLICYACTION, "DELETE", actionId, null);
    }

    /** An optional parameter sent without values (the routing method) is taken like an absent one. */
    @Test
    void optionalParameterWithoutValuesIsTaken() throws Exception {
        // The method parameter carries a templateKey but no values, and the POST must still
        // succeed.
        IData action = doc("templateKey", "straightThroughRouting", "parameters", new IData[] {
                doc("templateKey", "endpointUri", "values", new String[] { "http://127.0.0.1:1/a" }), doc("templateKey", "method") });
        String actionId = value(call(ResourceType.POLICYACTION, "POST", null, null, "policyAction", action), "policyAction", "id");
        call(ResourceType.POLICYACTION, "DELETE", actionId, null);
    }

    /**
     * Builds a conditionalErrorProcessing action whose one failure message uses template as its
     * errortemplate value, nested as customFailureMessages, then failureMessage, then
     * errortemplate.
     */
    private static IData errorMessage(String template) {
        return doc("templateKey", "conditionalErrorProcessing", "parameters", new IData[] { doc("templateKey", "customFailureMessages",
                "parameters", new IData[] { doc("templateKey", "failureMessage", "parameters", new IData[] {
                        doc("templateKey", "errortemplate", "values", new String[] { template }) }) }) });
    }

    /**
     * Builds a straightThroughRouting action named policytest routing in locale en, with one
     * endpointUri parameter that holds endpoint.
     */
    private static IData routing(String endpoint) {
        return doc("names", new IData[] { doc("value", "policytest routing", "locale", "en") }, "templateKey", "straightThroughRouting",
                "parameters", new IData[] { doc("templateKey", "endpointUri", "values", new String[] { endpoint }) });
    }

    /**
     * Builds a SERVICE-scoped policy called name that enforces actionId in the routing stage, with
     * order sent as the string 0.
     */
    private static IData policy(String name, String actionId) {
        return doc("names", new IData[] { doc("value", name, "locale", "en") }, "policyScope", "SERVICE", "policyEnforcements",
                new IData[] { doc("stageKey", "routing", "enforcements", new IData[] { doc("enforcementObjectId", actionId, "order", "0") }) });
    }
}
