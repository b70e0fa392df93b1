/*
 * Tests the JMS web-service endpoint alias resource, comparing the gateway's answers with the
 * server's provider endpoint, which serverProvider reads through wm.server.ws getProviderEndpoint.
 * The first test posts, updates, lists and deletes a provider alias. In between, it shows that a
 * consumer naming an unknown JMS connection gives 400, and that an alias name with a space gives
 * 500 and is not kept. The second test shows that a duplicate alias name gives 400. provider is
 * package-visible so the trigger test can reuse it.
 */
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
        assertEquals(201, call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "POST", "json", provider("endpointtestwse", "first")).status);
        try {
            // The reply destination q1 set by provider sits under transportInfo in the server's
            // endpoint document.
            assertEquals("q1", HandlerCall.value(serverProvider("endpointtestwse"), "transportInfo", "replyToDestName"));
            call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "PUT", "json", provider("endpointtestwse", "second"));
            assertEquals("second", HandlerCall.value(serverProvider("endpointtestwse"), "description"));
            assertEquals("second", call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "GET", "$resourceID", "endpointtestwse")
                    .get("WebserviceEndpointAlias", "description"));
            // The list comes under the same WebserviceEndpointAlias key as a single alias, but
            // here as an IData array.
            IData[] all = (IData[]) call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "GET").get("WebserviceEndpointAlias");
            assertTrue(Arrays.stream(all).anyMatch(alias -> "endpointtestwse".equals(HandlerCall.value(alias, "alias"))));

            // A consumer needs a JMS connection the gateway knows; the server refuses illegal alias names.
            HandlerCall consumer = call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "POST", "json", "{\"alias\":\"endpointtestwsc\","
                    + "\"aliasType\":\"CONSUMER\",\"jmsAliasType\":\"JMS\",\"jmsConnAlias\":\"endpointtestnone\"}");
            assertEquals(400, consumer.status);
            // The space in the name makes the server refuse the alias, and the gateway passes the
            // server's message through in errorDetails.
            HandlerCall illegal = call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "POST", "json", provider("endpointtest wse", "x"));
            assertEquals(500, illegal.status);
            assertTrue(((String) illegal.get("errorDetails")).contains("illegal characters"));
            // The refused alias left nothing behind in the gateway.
            assertEquals(404, call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "GET", "$resourceID", "endpointtest wse").status);
        } finally {
            assertEquals(204, call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "DELETE", "$resourceID", "endpointtestwse").status);
        }
        // This runs only when the body passed. Null means the server call failed or returned no
        // endpoint.
        assertNull(serverProvider("endpointtestwse"));
        assertEquals(404, call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "GET", "$resourceID", "endpointtestwse").status);
    }

    @Test
    void aDuplicateEndpointAliasIsABadRequest() throws Exception {
        assertEquals(201, call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "POST", "json", provider("endpointtestwsd", "first")).status);
        try {
            assertEquals(400, call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "POST", "json", provider("endpointtestwsd", "again")).status);
        } finally {
            call(ResourceType.JMS_WEBSERVICE_ENDPOINT, "DELETE", "$resourceID", "endpointtestwsd");
        }
    }

    /**
     * Provider alias JSON with reply destination q1 and persistent delivery. The trigger test
     * builds its endpoint from this too.
     */
    static String provider(String alias, String description) {
        return "{\"alias\":\"" + alias + "\",\"description\":\"" + description + "\",\"aliasType\":\"PROVIDER\","
                + "\"replyToDestName\":\"q1\",\"deliveryMode\":\"PERSISTENT\"}";
    }

    /** The server's provider endpoint alias, null when it has none of that name. */
    private static IData serverProvider(String alias) {
        IData input = IDataFactory.create();
        IDataUtil.put(input.getCursor(), "alias", alias);
        try {
            // Exceptions from the service call become null, the same as a missing endpoint.
            return IDataUtil.getIData(Service.doInvoke("wm.server.ws", "getProviderEndpoint", input).getCursor(), "endpoint");
        } catch (Exception e) {
            return null;
        }
    }
}
