/*
 * Checks that an XSLT request transformation changes what the native service receives. Setup
 * starts a local server that stores the body it receives in seen and answers 201 with "{}". It
 * then imports TransformedOrders from the shared template and adds an XSLT action, in the
 * requestPayloadProcessing stage, to the API's first policy before activating it. One test sends
 * XML that the style sheet maps; the other sends JSON, which it cannot transform.
 */
package com.zallador.pg.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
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
 * Request transformation: an API whose policy has an XSLT transformation action sends the native service the request
 * payload as the style sheet transforms it.
 */
class MediatorHttpHandlerTransformationTest {

    /**
     * Matches a root order element and outputs a purchase element holding item's text. Because the
     * XML declaration is omitted, the native body for item 2 is exactly "<purchase>2</purchase>".
     */
    private static final String STYLE_SHEET = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:output omit-xml-declaration=\"yes\"/>"
            + "<xsl:template match=\"/order\"><purchase><xsl:value-of select=\"item\"/></purchase></xsl:template></xsl:stylesheet>";

    private static HttpServer nativeService;

    private static RESTGatewayAPI api;

    /**
     * Written on the server's handler thread and read by the tests, hence volatile.
     */
    private static volatile String seen;

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
        nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nativeService.createContext("/", exchange -> {
            seen = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The length 2 equals the byte count of "{}", which is written next.
            exchange.sendResponseHeaders(201, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        nativeService.start();
        String definition = MediatorHttpHandlerTest.ORDERS.replace("TrafficOrders", "TransformedOrders")
                .replace("PORT", String.valueOf(nativeService.getAddress().getPort()));
        // The style sheet is passed Base64-encoded as the document value inside the xsltDocument
        // parameter.
        PolicyActionParameter document = new PolicyActionParameter("xsltDocument", null, Collections.singletonList(
                new PolicyActionParameter("document", Collections.singletonList(
                        Base64.getEncoder().encodeToString(STYLE_SHEET.getBytes(StandardCharsets.UTF_8))))));
        api = ImporterFactoryTest.importFile(definition, "transformed-orders.yaml", "openapi");
        api.setId("transformed-orders");
        DefaultAPIGatewayEngine.getInstance().registerAPI(api);
        PolicyAction action = PolicyUtils.createPolicyActionFromTemplateKey("xsltTransformation", "transformed", "",
                Collections.singletonList(document));
        PolicyManager policyManager = BeanConfigUtil.getInstance().getBean("policyManager");
        // The action is created before the enforcement refers to it, and the policy is updated
        // before activation.
        policyManager.createPolicyAction(action);
        Policy policy = policyManager.getPolicy(api.getPolicies().get(0));
        policy.getPolicyEnforcements().add(PolicyUtils.createPolicyEnforcement("requestPayloadProcessing", action));
        policyManager.updatePolicy(policy);
        MediatorHttpHandlerTest.activate(api);
    }

    @AfterAll
    static void undeploy() throws Exception {
        nativeService.stop(0);
        APIManager apiManager = BeanConfigUtil.getInstance().getBean(APIManager.BEAN_NAME);
        apiManager.deactivateAPI(api, new ImporterContext());
        apiManager.deleteApi(api, new ImporterContext());
    }

    @Test
    void sendsTheTransformedPayloadToTheNativeService() throws Exception {
        HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
        // state() labels any body as application/json, so this XML body goes out under that
        // content type.
        assertEquals("{}", MediatorHttpHandlerTest.send("POST", "/gateway/TransformedOrders/1.0/orders", "<order><item>2</item></order>", response));
        assertEquals(201, response.getResponseCode());
        assertEquals("<purchase>2</purchase>", seen);
    }

    /** A payload the style sheet cannot transform is refused with 400 and does not reach the native service. */
    @Test
    void refusesPayloadsItCannotTransform() throws Exception {
        // Cleared first, so a null value afterwards shows the request never reached the native
        // service.
        seen = null;
        HttpHeader response = new HttpHeader(HttpHeader.RESPONSE);
        // A JSON body is not XML, so the transformation fails.
        MediatorHttpHandlerTest.send("POST", "/gateway/TransformedOrders/1.0/orders", "{\"item\":2}", response);
        assertEquals(400, response.getResponseCode());
        assertNull(seen);
    }
}
