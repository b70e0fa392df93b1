/*
 * Deploys two copies of the orders API in front of one local native server. KeyedOrders gets an
 * identify-and-authorize action at the IAM stage, and LoggedOrders gets a log invocation action at
 * the LMT stage. Two applications are created through the application resource handler, and only
 * keyed-registered is registered for KeyedOrders. Requests go through
 * MediatorHttpHandlerTest.send, and the seen field shows whether a request reached the native
 * server. undeploy removes both applications and deletes both APIs.
 */
package com.zallador.pg.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.data.IData;
import com.wm.net.HttpHeader;
import com.zallador.apigateway.api.model.event.TransactionEvent;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.datastore.repo.TransactionEventRepository;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.importer.impl.ImporterFactoryTest;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * Runtime policies: an API whose policy identifies and authorizes applications by API key passes only requests that
 * carry the key of an application registered for it (the key its create answer gives); an API with log invocation
 * stores each call as a transaction event.
 */
class MediatorHttpHandlerPolicyTest {

    private static HttpServer nativeService;

    private static RESTGatewayAPI api;

    private static RESTGatewayAPI logged;

    /**
     * The create answer of the application registered for KeyedOrders; its id and API key are read
     * from it.
     */
    private static IData registered;

    /**
     * Created the same way but never registered for any API, so its key exists but is not accepted
     * by KeyedOrders.
     */
    private static IData other;

    /**
     * Written on the server's thread and read on the test thread; null means nothing was
     * forwarded.
     */
    private static volatile String seen;

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
        nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nativeService.createContext("/", exchange -> {
            seen = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            byte[] body = "{\"id\":\"7\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        nativeService.start();
        BeanConfigUtil beans = BeanConfigUtil.getInstance();
        // One definition serves both APIs; only the name changes for the second one.
        String definition = MediatorHttpHandlerTest.ORDERS.replace("TrafficOrders", "KeyedOrders")
                .replace("PORT", String.valueOf(nativeService.getAddress().getPort()));
        // The API's policy gets an identify-and-authorize action by API key, the other's a log invocation action.
        PolicyActionParameter rule = new PolicyActionParameter("IdentificationRule", null, Arrays.asList(
                new PolicyActionParameter("applicationLookup", Collections.singletonList("strict")),
                new PolicyActionParameter("identificationType", Collections.singletonList("apiKey"))));
        // Uses evaluatePolicy with logicalConnector OR over a single rule, so that rule alone
        // decides: identify the application by API key, with strict application lookup.
        api = deploy("keyed-orders", definition, "IAM", PolicyUtils.createPolicyActionFromTemplateKey("evaluatePolicy", "keyed", "",
                Arrays.asList(new PolicyActionParameter("logicalConnector", Collections.singletonList("OR")), rule)));
        logged = deploy("logged-orders", definition.replace("KeyedOrders", "LoggedOrders"), "LMT",
                PolicyUtils.createPolicyActionFromTemplateKey("logInvocation", "logged", "", new ArrayList<>()));

        // Registration uses the id from the create answer and the API's id. It runs after deploy,
        // so the API already exists.
        ApplicationManager applicationManager = beans.getBean("applicationManager");
        registered = application("keyed-registered");
        applicationManager.registerApplications(RestCalls.value(registered, "id"), Collections.singletonList(api.getId()));
        other = application("keyed-other");
    }

    /** Registers the API, adds the action to its policy as a client does, and activates it. */
    private static RESTGatewayAPI deploy(String id, String definition, String stage, PolicyAction action) throws Exception {
        // Each copy gets its own file name and a fixed id, so the two imports stay separate APIs.
        RESTGatewayAPI deployed = ImporterFactoryTest.importFile(definition, id + ".yaml", "openapi");
        deployed.setId(id);
        DefaultAPIGatewayEngine.getInstance().registerAPI(deployed);
        PolicyManager policyManager = BeanConfigUtil.getInstance().getBean("policyManager");
        // Stores the action, appends an enforcement for it at the given stage to the API's first
        // policy and saves the policy; only then is the API activated.
        policyManager.createPolicyAction(action);
        Policy policy = policyManager.getPolicy(deployed.getPolicies().get(0));
        policy.getPolicyEnforcements().add(PolicyUtils.createPolicyEnforcement(stage, action));
        policyManager.updatePolicy(policy);
        return MediatorHttpHandlerTest.activate(deployed);
    }

    /** Creates an application as a client does (POST /applications); returns the create answer. */
    private static IData application(String name) throws Exception {
        return RestCalls.call(ResourceType.APPLICATION, "POST", null, null, "name", name);
    }

    private static String key(IData application) {
        // The key sits under accessTokens, apiAccessKey_credentials, apiAccessKey in the create
        // answer.
        return RestCalls.value(application, "accessTokens", "apiAccessKey_credentials", "apiAccessKey");
    }

    @AfterAll
    static void undeploy() throws Exception {
        nativeService.stop(0);
        ApplicationManager applicationManager = BeanConfigUtil.getInstance().getBean("applicationManager");
        // Applications are removed by the ids their create answers gave.
        applicationManager.removeApplication(RestCalls.value(registered, "id"));
        applicationManager.removeApplication(RestCalls.value(other, "id"));
        APIManager apiManager = BeanConfigUtil.getInstance().getBean(APIManager.BEAN_NAME);
        for (RESTGatewayAPI deployed : new RESTGatewayAPI[] {api, logged}) {
            apiManager.deactivateAPI(deployed, new ImporterContext());
            apiManager.deleteApi(deployed, new ImporterContext());
        }
    }

    @Test
    void passesOnlyRequestsWithTheKeyOfARegisteredApplication() throws Exception {
        // Cleared so the check below proves the request without a key was not forwarded.
        seen = null;
        HttpHeader rejected = new HttpHeader(HttpHeader.RESPONSE);
        MediatorHttpHandlerTest.send("GET", "/gateway/KeyedOrders/1.0/orders/7", null, rejected);
        assertEquals(401, rejected.getResponseCode());
        assertNull(seen);

        HttpHeader passed = new HttpHeader(HttpHeader.RESPONSE);
        // The key travels in the x-Gateway-APIKey header, and the native answer comes back
        // unchanged.
        assertEquals("{\"id\":\"7\"}", MediatorHttpHandlerTest.send("GET", "/gateway/KeyedOrders/1.0/orders/7", null, passed,
                "x-Gateway-APIKey", key(registered)));
        assertEquals(200, passed.getResponseCode());
        // The request was forwarded to the native path /native/orders/7.
        assertEquals("GET /native/orders/7", seen);
    }

    /** An unknown key, and the key of an application not registered for the API (strict lookup), are refused. */
    @Test
    void refusesUnknownKeysAndApplicationsNotRegisteredForTheApi() throws Exception {
        seen = null;
        // Tries a made-up key and the key of the unregistered application. Both must give 401, and
        // neither may reach the native server.
        for (String key : new String[] {"no-such-key", key(other)}) {
            HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
            MediatorHttpHandlerTest.send("GET", "/gateway/KeyedOrders/1.0/orders/7", null, response, "x-gateway-apikey", key);
            // The key is the failure message, so a failure shows which key was let through.
            assertEquals(401, response.getResponseCode(), key);
        }
        assertNull(seen);
    }

    /** A call of an API with a log invocation action is stored as a transaction event in the data store. */
    @Test
    void logsInvocationsAsTransactionEvents() throws Exception {
        HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
        assertEquals("{\"id\":\"7\"}", MediatorHttpHandlerTest.send("GET", "/gateway/LoggedOrders/1.0/orders/7", null, response));
        TransactionEventRepository events = BeanConfigUtil.getInstance().getBean("transactionEventRepository");
        // Looks up events by the API's id; the first lookup may come back empty.
        List<TransactionEvent> found = events.byFilter(Collections.singletonMap("apiId", logged.getId()));
        // Polls at most 20 times, 500 ms apart (about 10 seconds).
        for (int i = 0; i < 20 && found.isEmpty(); i++) {
            Thread.sleep(500); // the event is stored after the response, and shows after the data store's refresh
            found = events.byFilter(Collections.singletonMap("apiId", logged.getId()));
        }
        // Exactly one event is expected, for the single call made here.
        assertEquals(1, found.size());
        // Deleted right after the count check and before the field checks, so a field mismatch
        // does not leave the event stored.
        events.delete(found.get(0).getId());
        assertEquals("LoggedOrders", found.get(0).getApiName());
        assertEquals("Transactional", found.get(0).getEventType());
        assertEquals("SUCCESS", found.get(0).getStatus());
        assertEquals("200", found.get(0).getResponseCode());
    }
}
