package com.zallador.apigateway.is.rest.resource.handler.jms;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;

class JMSWebserviceEndpointResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void endpointAliasIsKeptByGatewayAndServer() throws Exception {
        assertEquals(201, call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "POST", "json", provider("h23wse", "first")).status);
        try {
            assertEquals("q1", HandlerCall.value(serverProvider("h23wse"), "transportInfo", "replyToDestName"));
            call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "PUT", "json", provider("h23wse", "second"));
            assertEquals("second", HandlerCall.value(serverProvider("h23wse"), "description"));
            assertEquals("second", call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "GET", "$resourceID", "h23wse")
                    .get("WebserviceEndpointAlias", "description"));
            IData[] all = (IData[]) call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "GET").get("WebserviceEndpointAlias");
            assertTrue(Arrays.stream(all).anyMatch(alias -> "h23wse".equals(HandlerCall.value(alias, "alias"))));

            // A consumer needs a JMS connection the gateway knows; the server refuses illegal alias names.
            HandlerCall consumer = call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "POST", "json", "{\"alias\":\"h23wsc\","
                    + "\"aliasType\":\"CONSUMER\",\"jmsAliasType\":\"JMS\",\"jmsConnAlias\":\"h23none\"}");
            assertEquals(400, consumer.status);
            HandlerCall illegal = call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "POST", "json", provider("h23 wse", "x"));
            assertEquals(500, illegal.status);
            assertTrue(((String) illegal.get("errorDetails")).contains("illegal characters"));
            assertEquals(404, call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "GET", "$resourceID", "h23 wse").status);
        } finally {
            assertEquals(204, call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "DELETE", "$resourceID", "h23wse").status);
        }
        assertNull(serverProvider("h23wse"));
        assertEquals(404, call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "GET", "$resourceID", "h23wse").status);
    }

    @Test
    void aDuplicateEndpointAliasIsABadRequest() throws Exception {
        assertEquals(201, call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "POST", "json", provider("h23wsd", "first")).status);
        try {
            assertEquals(400, call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "POST", "json", provider("h23wsd", "again")).status);
        } finally {
            call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "DELETE", "$resourceID", "h23wsd");
        }
    }

    static String provider(String alias, String description) {
        return "{\"alias\":\"" + alias + "\",\"description\":\"" + description + "\",\"aliasType\":\"PROVIDER\","
                + "\"replyToDestName\":\"q1\",\"deliveryMode\":\"PERSISTENT\"}";
    }

    /** The server's provider endpoint alias, null when it has none of that name. */
    private static IData serverProvider(String alias) {
        IData input = IDataFactory.create();
        IDataUtil.put(input.getCursor(), "alias", alias);
        try {
            return IDataUtil.getIData(Service.doInvoke("wm.server.ws", "getProviderEndpoint", input).getCursor(), "endpoint");
        } catch (Exception e) {
            return null;
        }
    }
}
