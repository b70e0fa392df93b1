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

class JNDISettingsResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void jndiAliasIsKeptByGatewayAndServer() throws Exception {
        assertEquals(201, call(ResourceType.JNDI_SETTINGS, "POST", "json", alias("first", "pw")).status);
        try {
            // The server gets the credentials, the gateway keeps them masked; an update with the mask keeps them.
            assertEquals("pw", serverAlias("h23jndi", "securityCredentials"));
            assertEquals("*****", call(ResourceType.JNDI_SETTINGS, "GET", "$resourceID", "h23jndi")
                    .get("jndi", "securityCredentials"));
            call(ResourceType.JNDI_SETTINGS, "PUT", "json", alias("second", "*****"));
            assertEquals("second", serverAlias("h23jndi", "description"));
            assertEquals("pw", serverAlias("h23jndi", "securityCredentials"));
            IData[] all = (IData[]) call(ResourceType.JNDI_SETTINGS, "GET").get("jndiList");
            assertTrue(Arrays.stream(all).anyMatch(jndi -> "h23jndi".equals(HandlerCall.value(jndi, "jndiAliasName"))));

            HandlerCall again = call(ResourceType.JNDI_SETTINGS, "POST", "json", alias("again", "pw"));
            assertEquals(400, again.status);
            assertTrue(((String) again.get("errorDetails")).contains("already exists"));
            assertEquals(400, call(ResourceType.JNDI_SETTINGS, "PUT", "json", alias("x", "pw").replace("h23jndi", "h23none")).status);
            assertEquals(404, call(ResourceType.JNDI_SETTINGS, "GET", "$resourceID", "h23none").status);
        } finally {
            assertEquals(204, call(ResourceType.JNDI_SETTINGS, "DELETE", "$resourceID", "h23jndi").status);
        }
        assertNull(serverAlias("h23jndi", "aliasName"));
        assertEquals(400, call(ResourceType.JNDI_SETTINGS, "DELETE", "$resourceID", "h23jndi").status);
    }

    @Test
    void aNewPrincipalWithTheMaskKeepsTheCredentials() throws Exception {
        assertEquals(201, call(ResourceType.JNDI_SETTINGS, "POST", "json", alias("first", "pw").replace("h23jndi", "h23jndp")).status);
        try {
            call(ResourceType.JNDI_SETTINGS, "PUT", "json", alias("second", "*****").replace("h23jndi", "h23jndp")
                    .replace("\"securityPrincipal\":\"u\"", "\"securityPrincipal\":\"v\""));
            assertEquals("v", serverAlias("h23jndp", "securityPrincipal"));
            assertEquals("pw", serverAlias("h23jndp", "securityCredentials"));
        } finally {
            call(ResourceType.JNDI_SETTINGS, "DELETE", "$resourceID", "h23jndp");
        }
    }

    private static String alias(String description, String credentials) {
        return "{\"jndiAliasName\":\"h23jndi\",\"description\":\"" + description + "\",\"initialContextFactory\":"
                + "\"org.example.InitialContextFactory\",\"providerURL\":\"tcp://127.0.0.1:1\",\"securityPrincipal\":\"u\","
                + "\"securityCredentials\":\"" + credentials + "\"}";
    }

    /** A field of the server's JNDI alias, null when the server has no such alias. */
    private static String serverAlias(String name, String field) {
        IData input = IDataFactory.create();
        IDataUtil.put(input.getCursor(), "jndiAliasName", name);
        try {
            return IDataUtil.getString(Service.doInvoke("wm.server.jndi", "getJNDIAliasData", input).getCursor(), field);
        } catch (Exception e) {
            return null;
        }
    }
}
