/*
 * Tests the JMS connection resource against both the gateway's store and the server's connection
 * alias, which serverConnection reads through the wm.server.jms getConnectionAliasReport service.
 * Each test first creates the JNDI alias settingstestjmsJndi, because a connection names a JNDI
 * alias. In finally, each test deletes the connection before that alias. The first test walks
 * through create, delete, recreate, enable, update, and a failed enable after the JNDI alias is
 * gone. The second shows that posting the same connection name twice gives 400.
 */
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
        // The JNDI alias must exist in the gateway before any connection POST that names it. It is
        // removed in finally, after the connection.
        call(ResourceType.JNDI_SETTINGS, "POST", "json", "{\"jndiAliasName\":\"settingstestjmsJndi\",\"initialContextFactory\":\"f\"}");
        try {
            // A connection needs a JNDI alias the gateway knows; a missing retry count is 0.
            assertEquals(400, call(ResourceType.JMS_SETTINGS, "POST", "json", connection("settingstestnone", "first")).status);
            // The replace removes the whole retry fragment, leading comma included, so the JSON
            // stays well formed with one field fewer.
            assertEquals(201, call(ResourceType.JMS_SETTINGS, "POST", "json",
                    connection("settingstestjmsJndi", "first").replace(",\"producerMaxRetryAttempts\":\"3\"", "")).status);
            assertEquals("0", serverConnection("producerMaxRetryAttempts"));
            assertEquals(204, call(ResourceType.JMS_SETTINGS, "DELETE", "$resourceID", "settingstestjms").status);
            // After the DELETE, serverConnection yields null, either because the report call fails
            // or because the field is absent.
            assertNull(serverConnection("enabled"));

            assertEquals(201, call(ResourceType.JMS_SETTINGS, "POST", "json", connection("settingstestjmsJndi", "first")).status);
            // A new connection starts disabled on the server, even with a valid JNDI alias.
            assertEquals("false", serverConnection("enabled"));
            // The password pw sent on creation comes back from the gateway as five asterisks.
            assertEquals("*****", call(ResourceType.JMS_SETTINGS, "GET", "$resourceID", "settingstestjms").get("jms", "password"));
            // The enable path answers with a Boolean result rather than a status code.
            assertEquals(true, call(ResourceType.JMS_SETTINGS, "PUT", "$resourceID", "settingstestjms", "$path", "enable").get("result"));
            assertEquals("true", serverConnection("enabled"));
            assertEquals("true", call(ResourceType.JMS_SETTINGS, "GET", "$resourceID", "settingstestjms").get("jms", "enabled"));

            // An update leaves the connection disabled.
            call(ResourceType.JMS_SETTINGS, "PUT", "json", connection("settingstestjmsJndi", "second"));
            assertEquals("second", serverConnection("description"));
            assertEquals("false", serverConnection("enabled"));

            // Without its JNDI alias the server cannot enable the connection.
            call(ResourceType.JNDI_SETTINGS, "DELETE", "$resourceID", "settingstestjmsJndi");
            HandlerCall enable = call(ResourceType.JMS_SETTINGS, "PUT", "$resourceID", "settingstestjms", "$path", "enable");
            assertEquals(false, enable.get("result"));
            // On failure, the status text names the JNDI alias that is missing.
            assertTrue(((String) enable.get("status")).contains("settingstestjmsJndi"));
            assertEquals("false", call(ResourceType.JMS_SETTINGS, "GET", "$resourceID", "settingstestjms").get("jms", "enabled"));
        } finally {
            // The connection goes before its JNDI alias, the reverse of the creation order.
            assertEquals(204, call(ResourceType.JMS_SETTINGS, "DELETE", "$resourceID", "settingstestjms").status);
            call(ResourceType.JNDI_SETTINGS, "DELETE", "$resourceID", "settingstestjmsJndi");
        }
        // These checks sit after finally, so they run only when the body passed.
        assertNull(serverConnection("aliasName"));
        assertEquals(404, call(ResourceType.JMS_SETTINGS, "GET", "$resourceID", "settingstestjms").status);
    }

    @Test
    void aDuplicateConnectionIsABadRequest() throws Exception {
        call(ResourceType.JNDI_SETTINGS, "POST", "json", "{\"jndiAliasName\":\"settingstestjmsJndi\",\"initialContextFactory\":\"f\"}");
        try {
            assertEquals(201, call(ResourceType.JMS_SETTINGS, "POST", "json", connection("settingstestjmsJndi", "first")).status);
            assertEquals(400, call(ResourceType.JMS_SETTINGS, "POST", "json", connection("settingstestjmsJndi", "again")).status);
        } finally {
            call(ResourceType.JMS_SETTINGS, "DELETE", "$resourceID", "settingstestjms");
            call(ResourceType.JNDI_SETTINGS, "DELETE", "$resourceID", "settingstestjmsJndi");
        }
    }

    /**
     * Builds the connection JSON for alias settingstestjms with the given JNDI alias and
     * description. Every value is a string, including associationType 0 and the retry count 3.
     */
    private static String connection(String jndi, String description) {
        return "{\"aliasName\":\"settingstestjms\",\"description\":\"" + description + "\",\"associationType\":\"0\","
                + "\"jndi_jndiAliasName\":\"" + jndi + "\",\"jndi_connectionFactoryLookupName\":\"cf\","
                + "\"user\":\"u\",\"password\":\"pw\",\"producerMaxRetryAttempts\":\"3\"}";
    }

    /** A field of the server's connection alias settingstestjms, null when the server has no such alias. */
    private static String serverConnection(String field) {
        IData input = IDataFactory.create();
        IDataUtil.put(input.getCursor(), "aliasName", "settingstestjms");
        try {
            // Any exception from the service is turned into null, the same as an absent field.
            return IDataUtil.getString(Service.doInvoke("wm.server.jms", "getConnectionAliasReport", input).getCursor(), field);
        } catch (Exception e) {
            return null;
        }
    }
}
