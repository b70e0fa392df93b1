/*
 * Tests the cloud identity resources against a fake identity manager on a loopback port, set up
 * once for the class. Setup points the cloud configuration's assertion endpoint and home page at
 * that server with a fixed tenant, and teardown stops the server and blanks those settings. The
 * server records each request's URI and Authorization header, and answers with a product list or
 * an environment map depending on the path. A second test checks tenant info and the
 * FIX_MANAGEMENT resource outside the cloud, and that clearing the settings makes product requests
 * fail.
 */
package com.zallador.apigateway.is.rest.resource.handler.cloud.idm;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.security.AuthorizationException;

/**
 * The tenant's subscribed products and environments, asked of the identity manager (a server on 127.0.0.1) that
 * the cloud settings name, with the caller's token; and the other cloud resources of a gateway that is not in the cloud.
 */
class SubscribedProductsResourceHandlerTest {

    static HttpServer idm;

    /**
     * Requests in arrival order, each as the URI, a space and the Authorization header; a
     * concurrent list because the server thread writes while the test reads.
     */
    static final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
        idm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        idm.createContext("/", exchange -> {
            seen.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            // The home stage points back at this server, unlike the dev stage.
            String home = "http://127.0.0.1:" + idm.getAddress().getPort();
            byte[] body = (exchange.getRequestURI().getPath().endsWith("/subscribed-products")
                    ? "[{\"name\":\"apigateway\",\"displayName\":\"API Gateway\",\"status\":\"active\",\"more\":1}]"
                    : "{\"dev\":[{\"name\":\"dev1\",\"externalUrl\":\"http://dev1.example\"}],\"home\":[{\"name\":\"h\",\"externalUrl\":\""
                            + home + "/h\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        idm.start();
        String url = "http://127.0.0.1:" + idm.getAddress().getPort();
        cloudConfig(url + "/assertion", "idmtest-tenant", url + "/home");
    }

    /**
     * Writes the three cloud settings; empty strings clear them.
     */
    static void cloudConfig(String assertionEndpoint, String tenant, String homePage) throws Exception {
        call(ResourceType.CONFIGURATION, "PUT", null, null, "configId", "cloudConfig", "cloud_assertion_endpoint", assertionEndpoint,
                "integration_cloud_tenant_id", tenant, "sagcloud_home_page", homePage);
    }

    @AfterAll
    static void stop() throws Exception {
        idm.stop(0);
        cloudConfig("", "", "");
    }

    @Test
    void productsAndEnvironmentsOfTheTenant() throws Exception {
        IData[] products = value(call(ResourceType.SUBSCRIBED_PRODUCTS, "GET", null, null, "idm_jwt_token", "idmtest-token"),
                "subscribedProducts");
        assertEquals("API Gateway", value(products[0], "displayName"));
        // The caller's token is forwarded as a Bearer header and the tenant id appears in the
        // path; indexes 0 and 1 assume these are the first requests the server receives.
        assertEquals("/store/tenants/idmtest-tenant/subscribed-products Bearer idmtest-token", seen.get(0));

        // The environments on the cloud's home page are left out.
        IData[] environments = value(call(ResourceType.ENVIRONMENTS, "GET", null, null, "idm_jwt_token", "idmtest-token"), "environments");
        assertEquals(1, environments.length);
        // Of the dev and home stages served, only dev is kept.
        assertEquals("dev", value(environments[0], "stage"));
        assertEquals("/tms/environments/idmtest-tenant/account/route?productId=apigateway Bearer idmtest-token", seen.get(1));
    }

    /** Without an identity manager to ask, nothing is answered; fixes are managed only in the cloud. */
    @Test
    void outsideTheCloudIsRefused() throws Exception {
        assertEquals("main", value(call(ResourceType.TENANT_INFO, "GET", null, null), "tenantId"));
        assertThrows(AuthorizationException.class, () -> call(ResourceType.FIX_MANAGEMENT, "GET", null, null));
        // With the settings blank there is no identity manager to ask, so the products call is a
        // bad request; the finally block restores the settings for the other test, whichever runs
        // first.
        cloudConfig("", "", "");
        try {
            assertThrows(BadRequestException.class, () -> call(ResourceType.SUBSCRIBED_PRODUCTS, "GET", null, null));
        } finally {
            String url = "http://127.0.0.1:" + idm.getAddress().getPort();
            cloudConfig(url + "/assertion", "idmtest-tenant", url + "/home");
        }
    }
}
