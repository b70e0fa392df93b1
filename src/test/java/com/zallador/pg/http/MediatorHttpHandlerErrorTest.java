/*
 * Deploys an orders API named ErrorOrders whose native server fails with 500 for paths ending in
 * /7 and answers 200 otherwise. It adds a conditional error processing action with two custom
 * failure messages to the API's first policy and activates the API. The tests then compare what
 * the gateway returns for a native failure, a native success and a method the API does not
 * declare. stop deactivates and deletes the API and stops the server.
 */
package com.zallador.pg.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.net.HttpHeader;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.importer.impl.ImporterFactoryTest;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * Conditional error processing: an API whose policy has a conditional error processing action answers a failed call
 * of its native service with the action's custom failure message; a successful call passes as the service answers.
 */
class MediatorHttpHandlerErrorTest {

    private static HttpServer nativeService;

    private static RESTGatewayAPI api;

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
        nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nativeService.createContext("/", exchange -> {
            // Only paths ending in /7 fail. Both answers are JSON, so the failure's content type
            // is application/json.
            boolean fail = exchange.getRequestURI().getPath().endsWith("/7");
            byte[] body = (fail ? "{\"trace\":\"native\"}" : "{\"id\":\"8\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(fail ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        nativeService.start();
        api = ImporterFactoryTest.importFile(MediatorHttpHandlerTest.ORDERS.replace("TrafficOrders", "ErrorOrders")
                .replace("PORT", String.valueOf(nativeService.getAddress().getPort())), "error-orders.yaml", "openapi");
        // A fixed id, used again when the API is deactivated and deleted.
        api.setId("error-orders");
        DefaultAPIGatewayEngine.getInstance().registerAPI(api);
        // Nests the messages as the action expects them: errorTransformationConfiguration holds
        // customFailureMessages, which holds one failureMessage per content type.
        PolicyActionParameter messages = new PolicyActionParameter("errorTransformationConfiguration", null, Collections.singletonList(
                new PolicyActionParameter("customFailureMessages", null, Arrays.asList(message("text/plain", "plain failure"),
                        message("application/json", "{\"error\":\"orders unavailable\"}")))));
        PolicyAction action = PolicyUtils.createPolicyActionFromTemplateKey("conditionalErrorProcessing", "errortest-errors", "",
                Collections.singletonList(messages));
        // The action is stored first. An enforcement for it at the responseFaultProcessing stage
        // is then appended to the API's first policy and the policy is saved, all before
        // activation.
        PolicyManager policyManager = BeanConfigUtil.getInstance().getBean("policyManager");
        policyManager.createPolicyAction(action);
        Policy policy = policyManager.getPolicy(api.getPolicies().get(0));
        policy.getPolicyEnforcements().add(PolicyUtils.createPolicyEnforcement("responseFaultProcessing", action));
        policyManager.updatePolicy(policy);
        // Activated only after the policy change, so the running API includes the new action.
        MediatorHttpHandlerTest.activate(api);
    }

    /**
     * Builds one failureMessage entry: the content type it answers and the template it returns.
     */
    private static PolicyActionParameter message(String contentType, String template) {
        return new PolicyActionParameter("failureMessage", null, Arrays.asList(
                new PolicyActionParameter("contentType", Collections.singletonList(contentType)),
                new PolicyActionParameter("errortemplate", Collections.singletonList(template))));
    }

    @AfterAll
    static void stop() throws Exception {
        nativeService.stop(0);
        APIManager apiManager = BeanConfigUtil.getInstance().getBean(APIManager.BEAN_NAME);
        apiManager.deactivateAPI(api, new ImporterContext());
        apiManager.deleteApi(api, new ImporterContext());
    }

    /** The message whose content type is the native response's is chosen; the failure's status stays. */
    @Test
    void answersANativeFailureWithTheCustomFailureMessage() throws Exception {
        HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
        // The native failure is application/json, so the JSON template is sent rather than "plain
        // failure", and the status stays 500.
        assertEquals("{\"error\":\"orders unavailable\"}", MediatorHttpHandlerTest.send("GET", "/gateway/ErrorOrders/1.0/orders/7", null, response));
        assertEquals(500, response.getResponseCode());
    }

    /** Only failures of the native call get the custom message: a success, or the gateway's own refusal, stays as it is. */
    @Test
    void leavesOtherAnswersAsTheyAre() throws Exception {
        HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
        assertEquals("{\"id\":\"8\"}", MediatorHttpHandlerTest.send("GET", "/gateway/ErrorOrders/1.0/orders/8", null, response));
        assertEquals(200, response.getResponseCode());
        HttpHeader refused = new HttpHeader(HttpHeader.RESPONSE);
        // The API declares no DELETE, so the gateway refuses with 405 and its own exception body,
        // which the custom message does not replace.
        assertEquals("{\"Exception\":\"Method not allowed : delete\"}", MediatorHttpHandlerTest.send("DELETE", "/gateway/ErrorOrders/1.0/orders/8", null, refused));
        assertEquals(405, refused.getResponseCode());
    }
}
