/*
 * Deploys an orders API named FreeOrders in front of a local native server and stores one
 * transaction event for it. It then sets the limit in the cloud properties first to 1 and then to
 * a large number, checking the gateway's answer each time. The limit is set by writing into the
 * Properties object the gateway reads. The finally block removes that entry, deletes the stored
 * events and the API, and stops the server.
 */
package com.zallador.pg.http;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.net.HttpHeader;
import com.zallador.apigateway.api.model.event.TransactionEvent;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.datastore.repo.TransactionEventRepository;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.util.FreeForeverUtils;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * Where the cloud settings set a free-forever transaction limit, an API call is refused with 429 and a Retry-After of the
 * month's remaining days once the transactions the gateway stored this month reach the limit.
 */
class FreeForeverLimitTest {

    /**
     * Written on the server's thread and read on the test thread; null means the native service
     * was not called.
     */
    private static volatile String seen;

    @Test
    void callsPastTheMonthsLimitAreRefused() throws Exception {
        GatewayStart.behindLicenceCheck();
        HttpServer nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nativeService.createContext("/", exchange -> {
            seen = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        nativeService.start();
        RESTGatewayAPI api = MediatorHttpHandlerTest.deploy("free-orders", MediatorHttpHandlerTest.ORDERS.replace("TrafficOrders", "FreeOrders")
                .replace("PORT", String.valueOf(nativeService.getAddress().getPort())));
        Properties cloud = FreeForeverUtils.apigConfigurations.getAllProperties();
        TransactionEventRepository events = BeanConfigUtil.getInstance().getBean("transactionEventRepository");
        try {
            // A transaction of this month, stored as the runtime stores it.
            call(ResourceType.EVENTS, "POST", "json", "{\"eventType\":\"Transactional\",\"apiName\":\"FreeOrders\",\"apiVersion\":\"1.0\","
                    + "\"apiId\":\"free-orders\",\"status\":\"SUCCESS\",\"responseCode\":\"200\",\"creationDate\":" + System.currentTimeMillis() + "}");
            // Polls at most 20 times, 500 ms apart (about 10 seconds), until the event shows. The
            // test goes on even if it never does.
            for (int i = 0; i < 20 && events.byFilter(Collections.singletonMap("apiId", "free-orders")).isEmpty(); i++) {
                Thread.sleep(500); // the data store shows the event after its refresh
            }
            // Cleared after the event is stored, so the check below reflects only the refused
            // call.
            seen = null;
            // With one stored transaction, a limit of 1 is already reached.
            cloud.setProperty("free_forever_transaction_limit", "1");
            HttpHeader refused = new HttpHeader(HttpHeader.RESPONSE);
            MediatorHttpHandlerTest.send("GET", "/gateway/FreeOrders/1.0/orders/7", null, refused);
            assertEquals(429, refused.getResponseCode());
            // Retry-After holds the month's remaining days followed by " day(s)", for example "12
            // day(s)".
            assertEquals(FreeForeverUtils.getRemainingDaysInMonth() + " day(s)", refused.getFieldValue("Retry-After"));
            assertNull(seen);

            // A limit far above the stored count lets the same call through.
            cloud.setProperty("free_forever_transaction_limit", "1000000");
            HttpHeader passed = new HttpHeader(HttpHeader.RESPONSE);
            MediatorHttpHandlerTest.send("GET", "/gateway/FreeOrders/1.0/orders/7", null, passed);
            assertEquals(200, passed.getResponseCode());
            // The gateway forwarded the call to the native path /native/orders/7.
            assertEquals("GET /native/orders/7", seen);
        } finally {
            cloud.remove("free_forever_transaction_limit");
            // Deletes every event stored for the API, including any the passed call may have
            // added.
            List<TransactionEvent> stored = events.byFilter(Collections.singletonMap("apiId", "free-orders"));
            stored.forEach(event -> events.delete(event.getId()));
            APIManager apiManager = BeanConfigUtil.getInstance().getBean(APIManager.BEAN_NAME);
            apiManager.deactivateAPI(api, new ImporterContext());
            apiManager.deleteApi(api, new ImporterContext());
            nativeService.stop(0);
        }
    }
}
