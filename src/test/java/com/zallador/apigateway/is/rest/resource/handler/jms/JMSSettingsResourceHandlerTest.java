package com.zallador.apigateway.is.rest.resource.handler.jms;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;

class JMSSettingsResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void jmsConnectionIsKeptByGatewayAndServer() throws Exception {
        call(ResourceType.JNDI_SETTINGS, "POST", "json", "{\"jndiAliasName\":\"h23jmsJndi\",\"initialContextFactory\":\"f\"}");
        try {
            // A connection needs a JNDI alias the gateway knows; a missing retry count is 0.
            assertEquals(400, call(ResourceType.JMS_SETTINGS, "POST", "json", connection("h23none", "first")).status);
            assertEquals(201, call(ResourceType.JMS_SETTINGS, "POST", "json",
                    connection("h23jmsJndi", "first").replace(",\"producerMaxRetryAttempts\":\"3\"", "")).status);
            assertEquals("0", serverConnection("producerMaxRetryAttempts"));
            assertEquals(204, call(ResourceType.JMS_SETTINGS, "DELETE", "$resourceID", "h23jms").status);
            assertNull(serverConnection("enabled"));

            assertEquals(201, call(ResourceType.JMS_SETTINGS, "POST", "json", connection("h23jmsJndi", "first")).status);
            assertEquals("false", serverConnection("enabled"));
            assertEquals("*****", call(ResourceType.JMS_SETTINGS, "GET", "$resourceID", "h23jms").get("jms", "password"));
            assertEquals(true, call(ResourceType.JMS_SETTINGS, "PUT", "$resourceID", "h23jms", "$path", "enable").get("result"));
            assertEquals("true", serverConnection("enabled"));
            assertEquals("true", call(ResourceType.JMS_SETTINGS, "GET", "$resourceID", "h23jms").get("jms", "enabled"));

            // An update leaves the connection disabled.
            call(ResourceType.JMS_SETTINGS, "PUT", "json", connection("h23jmsJndi", "second"));
            assertEquals("second", serverConnection("description"));
            assertEquals("false", serverConnection("enabled"));

            // Without its JNDI alias the server cannot enable the connection.
            call(ResourceType.JNDI_SETTINGS, "DELETE", "$resourceID", "h23jmsJndi");
            HandlerCall enable = call(ResourceType.JMS_SETTINGS, "PUT", "$resourceID", "h23jms", "$path", "enable");
            assertEquals(false, enable.get("result"));
            assertTrue(((String) enable.get("status")).contains("h23jmsJndi"));
            assertEquals("false", call(ResourceType.JMS_SETTINGS, "GET", "$resourceID", "h23jms").get("jms", "enabled"));
        } finally {
            assertEquals(204, call(ResourceType.JMS_SETTINGS, "DELETE", "$resourceID", "h23jms").status);
            call(ResourceType.JNDI_SETTINGS, "DELETE", "$resourceID", "h23jmsJndi");
        }
        assertNull(serverConnection("aliasName"));
        assertEquals(404, call(ResourceType.JMS_SETTINGS, "GET", "$resourceID", "h23jms").status);
    }

    @Test
    void aDuplicateConnectionIsABadRequest() throws Exception {
        call(ResourceType.JNDI_SETTINGS, "POST", "json", "{\"jndiAliasName\":\"h23jmsJndi\",\"initialContextFactory\":\"f\"}");
        try {
            assertEquals(201, call(ResourceType.JMS_SETTINGS, "POST", "json", connection("h23jmsJndi", "first")).status);
            assertEquals(400, call(ResourceType.JMS_SETTINGS, "POST", "json", connection("h23jmsJndi", "again")).status);
        } finally {
            call(ResourceType.JMS_SETTINGS, "DELETE", "$resourceID", "h23jms");
            call(ResourceType.JNDI_SETTINGS, "DELETE", "$resourceID", "h23jmsJndi");
        }
    }

    private static String connection(String jndi, String description) {
        return "{\"aliasName\":\"h23jms\",\"description\":\"" + description + "\",\"associationType\":\"0\","
                + "\"jndi_jndiAliasName\":\"" + jndi + "\",\"jndi_connectionFactoryLookupName\":\"cf\","
                + "\"user\":\"u\",\"password\":\"pw\",\"producerMaxRetryAttempts\":\"3\"}";
    }

    /** A field of the server's connection alias h23jms, null when the server has no such alias. */
    private static String serverConnection(String field) {
        IData input = IDataFactory.create();
        IDataUtil.put(input.getCursor(), "aliasName", "h23jms");
        try {
            return IDataUtil.getString(Service.doInvoke("wm.server.jms", "getConnectionAliasReport", input).getCursor(), field);
        } catch (Exception e) {
            return null;
        }
    }
}
