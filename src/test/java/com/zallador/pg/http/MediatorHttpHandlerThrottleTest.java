/*
 * Checks rate limits enforced by plans, by an API's own policy and by resource scopes, by counting
 * which requests reach a local native service. Setup starts the REST call helper and a counting
 * native server, deploys ThrottledOrders from the shared template, and creates a plan through REST
 * calls. It then adds a two-request throttle of the LMT stage to the plan's first policy, puts the
 * API and plan in an activated package and subscribes two applications. The plan test sends
 * requests with or without an application's API key; the other tests build their own APIs and
 * remove them in finally. stop undoes setup in dependency order: subscriptions, package, plan,
 * then API.
 */
package com.zallador.pg.http;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.data.IData;
import com.wm.net.HttpHeader;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.importer.impl.ImporterFactoryTest;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PlanManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.apigateway.runtime.provider.policy.SynapseDelegator;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * Plan rate limits: an API in an active package whose plan allows 2 requests an hour passes 2 requests of a
 * subscribed application (identified by its API key) and answers the third with 429; another subscription has its
 * own count.
 */
class MediatorHttpHandlerThrottleTest {

    /**
     * The GET /orders/{id} resource of the API deployed in setup.
     */
    private static final String URL = "/gateway/ThrottledOrders/1.0/orders/7";

    private static HttpServer nativeService;

    /**
     * Counts requests that reach the native server from every test in this class; only the plan
     * test resets and checks it.
     */
    private static final AtomicInteger calls = new AtomicInteger();

    private static RESTGatewayAPI api;

    private static String planId;

    private static String packageId;

    /**
     * Subscription responses: send() reads each application's API key from them, and stop() reads
     * their applicationID.
     */
    private static IData[] applications;

    @BeforeAll
    static void start() throws Exception {
        // Started before any call(...) below, because the plan, package and subscriptions are all
        // created through it.
        RestCalls.start();
        nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nativeService.createContext("/", exchange -> {
            calls.incrementAndGet();
            byte[] body = "{\"id\":\"7\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        nativeService.start();
        api = MediatorHttpHandlerTest.deploy("throttled-orders", MediatorHttpHandlerTest.ORDERS.replace("TrafficOrders", "ThrottledOrders")
                .replace("PORT", String.valueOf(nativeService.getAddress().getPort())));

        // The plan's policy gets its rate limit as a client gives it: a throttle action of the LMT stage.
        planId = value(call(ResourceType.PLAN, "POST", null, null, "name", "throttletest-throttled-plan"), "planResponse", "id");
        // The plan id was taken from planResponse.id of the create call. The action must be
        // created before an enforcement can refer to it.
        PolicyAction limit = limit("throttletest-limit", 2);
        PolicyManager policyManager = BeanConfigUtil.getInstance().getBean("policyManager");
        policyManager.createPolicyAction(limit);
        // The plan's first policy id is resolved to a Policy, the LMT enforcement is appended, and
        // the change is saved with updatePolicy.
        Policy policy = policyManager.getPolicy(((PlanManager) BeanConfigUtil.getInstance().getBean("planManager")).get(planId)
                .getPolicies().get(0));
        policy.getPolicyEnforcements().add(PolicyUtils.createPolicyEnforcement("LMT", limit));
        policyManager.updatePolicy(policy);

        // The package ties the API to the plan and is activated before any subscription is made.
        packageId = value(call(ResourceType.PACKAGE, "POST", null, null, "name", "throttletest-throttled-package", "apiIds",
                new String[] {api.getId()}, "planIds", new String[] {planId}), "packageResponse", "id");
        call(ResourceType.PACKAGE, "PUT", packageId, "activate");
        applications = new IData[2];
        // Two subscriptions to the same package and plan, with distinct names, so each gets its
        // own key and its own request count.
        for (int i = 0; i < applications.length; i++) {
            applications[i] = call(ResourceType.SUBSCRIPTION, "POST", null, null, "packageId", packageId, "planId", planId,
                    "applicationName", "throttletest-throttled-" + i, "requesterId", "Administrator");
        }
    }

    /** A throttle action of the LMT stage allowing the given number of requests an hour, as a client gives it. */
    static PolicyAction limit(String name, int requests) {
        // The rule fires when requestCount is greater than the value. With value 2, the third
        // request makes the count 3, which matches the 200, 200, 429 the tests expect.
        PolicyActionParameter rule = new PolicyActionParameter("throttleRule", null, Arrays.asList(
                new PolicyActionParameter("throttleRuleName", Collections.singletonList("requestCount")),
                new PolicyActionParameter("monitorRuleOperator", Collections.singletonList("GT")),
                new PolicyActionParameter("value", Collections.singletonList(String.valueOf(requests)))));
        // The window is 1 hour and the limit applies to all consumers. The parameters sit in a
        // mutable ArrayList so that createsAThrottleWithoutAlertSettings can remove the alert
        // entries.
        return PolicyUtils.createPolicyActionFromTemplateKey("throttle", name, "", new ArrayList<>(Arrays.asList(rule,
                new PolicyActionParameter("alertInterval", Collections.singletonList("1")),
                new PolicyActionParameter("alertIntervalUnit", Collections.singletonList("hours")),
                new PolicyActionParameter("alertFrequency", Collections.singletonList("once")),
                new PolicyActionParameter("alertMessage", Collections.singletonList("over the limit")),
                new PolicyActionParameter("consumerIds", Collections.singletonList("AllConsumers")))));
    }

    @AfterAll
    static void stop() throws Exception {
        // The deletion order follows the references: subscriptions before their package, the
        // package deactivated before it is deleted, the plan after the package that uses it, and
        // the API last.
        nativeService.stop(0);
        for (IData application : applications) {
            call(ResourceType.SUBSCRIPTION, "DELETE", value(application, "applicationID"), null);
        }
        call(ResourceType.PACKAGE, "PUT", packageId, "deactivate");
        call(ResourceType.PACKAGE, "DELETE", packageId, null);
        call(ResourceType.PLAN, "DELETE", planId, null);
        APIManager apiManager = BeanConfigUtil.getInstance().getBean(APIManager.BEAN_NAME);
        apiManager.deactivateAPI(api, new ImporterContext());
        apiManager.deleteApi(api, new ImporterContext());
    }

    /**
     * A null application sends no key; otherwise the key from
     * accessTokens.apiAccessKey.apiAccessKey goes in the x-Gateway-APIKey header.
     */
    private static int send(IData application) throws Exception {
        HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
        if (application == null) {
            MediatorHttpHandlerTest.send("GET", URL, null, response);
        } else {
            MediatorHttpHandlerTest.send("GET", URL, null, response, "x-Gateway-APIKey",
                    value(application, "accessTokens", "apiAccessKey", "apiAccessKey"));
        }
        return response.getResponseCode();
    }

    @Test
    void answersTheRequestOverThePlanLimitWith429() throws Exception {
        // Traced: no key gives 401, application 0 passes twice and gets 429 on its third request,
        // and calls is 2, so neither the 401 nor the 429 reached the native service. Application 1
        // has its own count and still gets 200.
        calls.set(0);
        assertEquals(401, send(null));
        assertEquals(200, send(applications[0]));
        assertEquals(200, send(applications[0]));
        assertEquals(429, send(applications[0]));
        assertEquals(2, calls.get());
        assertEquals(200, send(applications[1]));
    }

    /** A throttle action on the API's own policy counts every caller's requests and answers the third with 429. */
    @Test
    void answersTheRequestOverTheApiLimitWith429() throws Exception {
        // A separate API that is not in any package, so requests need no key and all share one
        // caller's count.
        RESTGatewayAPI limited = ImporterFactoryTest.importFile(MediatorHttpHandlerTest.ORDERS.replace("TrafficOrders", "ApiThrottledOrders")
                .replace("PORT", String.valueOf(nativeService.getAddress().getPort())), "api-throttled-orders.yaml", "openapi");
        limited.setId("api-throttled-orders");
        DefaultAPIGatewayEngine.getInstance().registerAPI(limited);
        PolicyManager policyManager = BeanConfigUtil.getInstance().getBean("policyManager");
        PolicyAction limit = limit("throttletest-api-limit", 2);
        policyManager.createPolicyAction(limit);
        // The throttle goes on the API's own first policy and is saved before activation.
        Policy policy = policyManager.getPolicy(limited.getPolicies().get(0));
        policy.getPolicyEnforcements().add(PolicyUtils.createPolicyEnforcement("LMT", limit));
        policyManager.updatePolicy(policy);
        MediatorHttpHandlerTest.activate(limited);
        try {
            int[] codes = new int[3];
            for (int i = 0; i < codes.length; i++) {
                HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
                MediatorHttpHandlerTest.send("GET", "/gateway/ApiThrottledOrders/1.0/orders/7", null, response);
                codes[i] = response.getResponseCode();
            }
            // Three keyless requests against a limit of 2: the third one exceeds it.
            assertArrayEquals(new int[] {200, 200, 429}, codes);
        } finally {
            APIManager apiManager = BeanConfigUtil.getInstance().getBean(APIManager.BEAN_NAME);
            apiManager.deactivateAPI(limited, new ImporterContext());
            apiManager.deleteApi(limited, new ImporterContext());
        }
    }

    /**
     * Throttles on the scopes of two resources (2 and 5 requests): the third request of the first resource is answered
     * with 429, while the other resource, under its own limit, still passes.
     */
    @Test
    void countsAScopedLimitOnlyForItsResource() throws Exception {
        // Another API from the template, whose two resources each get their own scope and limit.
        RESTGatewayAPI scoped = ImporterFactoryTest.importFile(MediatorHttpHandlerTest.ORDERS.replace("TrafficOrders", "ScopedOrders")
                .replace("PORT", String.valueOf(nativeService.getAddress().getPort())), "scoped-orders.yaml", "openapi");
        scoped.setId("scoped-orders");
        PolicyManager policyManager = BeanConfigUtil.getInstance().getBean("policyManager");
        RestAPI definition = (RestAPI) scoped.getApiDefinition();
        List<String> policies = new ArrayList<>();
        // Starts from an empty scope list, so only the two scopes added below apply.
        scoped.setScopes(new ArrayList<>());
        // Each row holds a resource path and its limit: 2 requests for /orders/{id} and 5 for
        // /orders.
        for (String[] resource : new String[][] {{"/orders/{id}", "2"}, {"/orders", "5"}}) {
            PolicyAction limit = limit("throttletest-scoped-limit-" + resource[1], Integer.parseInt(resource[1]));
            policyManager.createPolicyAction(limit);
            // Each scope gets a new policy with a single LMT enforcement; the policy ids are kept
            // for deletion in finally.
            Policy policy = PolicyUtils.createPolicy("throttletest-scoped-policy-" + resource[1], "");
            policy.getPolicyEnforcements().add(PolicyUtils.createPolicyEnforcement("LMT", limit));
            policyManager.createPolicy(policy, false);
            policies.add(policy.getId());
            Scope scope = new Scope();
            scope.setName("limit" + resource[1]);
            scope.setPolicies(new ArrayList<>(Collections.singletonList(policy.getId())));
            scoped.getScopes().add(scope);
            // The path's scope list is set to this scope's name, and the path is stored back into
            // the definition.
            Path path = definition.getPath(resource[0]);
            path.setScopes(new ArrayList<>(Collections.singletonList(scope.getName())));
            definition.addPath(resource[0], path);
        }
        // Registered only after the scopes and paths are set, then activated.
        DefaultAPIGatewayEngine.getInstance().registerAPI(scoped);
        MediatorHttpHandlerTest.activate(scoped);
        try {
            // Every request carries the body "{}", GETs included. Traced: the /orders/{id} limit
            // of 2 lets two GETs through and answers the third with 429, while the POST is the
            // first request counted under the limit of 5 for /orders.
            String[] requests = {"GET /orders/7", "GET /orders/7", "GET /orders/7", "POST /orders"};
            int[] codes = new int[requests.length];
            for (int i = 0; i < codes.length; i++) {
                HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
                String[] request = requests[i].split(" ");
                MediatorHttpHandlerTest.send(request[0], "/gateway/ScopedOrders/1.0" + request[1], "{}", response);
                codes[i] = response.getResponseCode();
            }
            assertArrayEquals(new int[] {200, 200, 429, 200}, codes);
        } finally {
            APIManager apiManager = BeanConfigUtil.getInstance().getBean(APIManager.BEAN_NAME);
            apiManager.deactivateAPI(scoped, new ImporterContext());
            apiManager.deleteApi(scoped, new ImporterContext());
            // The scope policies are deleted after the API that refers to them.
            for (String policy : policies) {
                policyManager.deletePolicy(policy);
            }
        }
    }

    /** The alert settings of a throttle action are optional: one without them is created. */
    @Test
    void createsAThrottleWithoutAlertSettings() throws Exception {
        PolicyAction limit = limit("throttletest-no-alert", 2);
        // Removes every parameter whose key starts with "alert", leaving only throttleRule and
        // consumerIds.
        limit.getParameters().removeIf(parameter -> parameter.getTemplateKey().startsWith("alert"));
        PolicyManager policyManager = BeanConfigUtil.getInstance().getBean("policyManager");
        policyManager.createPolicyAction(limit);
        // The runtime action is looked up by the created action's id. Its delegate is a
        // SynapseDelegator, and its mediator's class name shows which mediator the action was
        // built as.
        RuntimePolicyAction runtime = (RuntimePolicyAction) policyManager.getRuntimePolicyManager().getRuntimePolicyAction(limit.getId());
        assertEquals("ThrottleMediator", ((SynapseDelegator) runtime.getDelegate()).getMediator().getClass().getSimpleName());
        policyManager.deletePolicyAction(limit.getId());
    }
}
