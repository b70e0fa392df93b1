/*
 * Tests the JNDI alias resource against the server's copy, which serverAlias reads through
 * wm.server.jndi getJNDIAliasData. The gateway shows the credentials as five asterisks. An update
 * that sends the mask back keeps the server's stored password, even when the principal changes.
 * The tests also cover the list, a duplicate POST, an update of an unknown alias, a GET of an
 * unknown alias, and a DELETE of an alias already gone, which gives 400 rather than 404.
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

class JNDISettingsResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void jndiAliasIsKeptByGatewayAndServer() throws Exception {
        // Each test uses its own alias name, jnditestjndi or jnditestjndp, and deletes it in
        // finally.
        assertEquals(201, call(ResourceType.JNDI_SETTINGS, "POST", "json", alias("first", "pw")).status);
        try {
            // The server gets the credentials, the gateway keeps them masked; an update with the mask keeps them.
            assertEquals("pw", serverAlias("jnditestjndi", "securityCredentials"));
            assertEquals("*****", call(ResourceType.JNDI_SETTINGS, "GET", "$resourceID", "jnditestjndi")
                    .get("jndi", "securityCredentials"));
            call(ResourceType.JNDI_SETTINGS, "PUT", "json", alias("second", "*****"));
            assertEquals("second", serverAlias("jnditestjndi", "description"));
            // After an update with credentials *****, the server still holds pw, so the mask
            // counts as unchanged rather than being stored as a password.
            assertEquals("pw", serverAlias("jnditestjndi", "securityCredentials"));
            IData[] all = (IData[]) call(ResourceType.JNDI_SETTINGS, "GET").get("jndiList");
            assertTrue(Arrays.stream(all).anyMatch(jndi -> "jnditestjndi".equals(HandlerCall.value(jndi, "jndiAliasName"))));

            HandlerCall again = call(ResourceType.JNDI_SETTINGS, "POST", "json", alias("again", "pw"));
            assertEquals(400, again.status);
            // A second POST under the same name is refused, and its errorDetails contains "already
            // exists".
            assertTrue(((String) again.get("errorDetails")).contains("already exists"));
            // Renaming the alias in the JSON to an unknown name turns the PUT into a 400, and the
            // next line shows nothing was created.
            assertEquals(400, call(ResourceType.JNDI_SETTINGS, "PUT", "json", alias("x", "pw").replace("jnditestjndi", "jnditestnone")).status);
            assertEquals(404, call(ResourceType.JNDI_SETTINGS, "GET", "$resourceID", "jnditestnone").status);
        } finally {
            assertEquals(204, call(ResourceType.JNDI_SETTINGS, "DELETE", "$resourceID", "jnditestjndi").status);
        }
        assertNull(serverAlias("jnditestjndi", "aliasName"));
        // Deleting an alias that is already gone gives 400 here, whereas a GET for a missing alias
        // gives 404.
        assertEquals(400, call(ResourceType.JNDI_SETTINGS, "DELETE", "$resourceID", "jnditestjndi").status);
    }

    @Test
    void aNewPrincipalWithTheMaskKeepsTheCredentials() throws Exception {
        assertEquals(201, call(ResourceType.JNDI_SETTINGS, "POST", "json", alias("first", "pw").replace("jnditestjndi", "jnditestjndp")).status);
        try {
            // The principal changes from u to v while the credentials are sent as the mask.
            call(ResourceType.JNDI_SETTINGS, "PUT", "json", alias("second", "*****").replace("jnditestjndi", "jnditestjndp")
                    .replace("\"securityPrincipal\":\"u\"", "\"securityPrincipal\":\"v\""));
            assertEquals("v", serverAlias("jnditestjndp", "securityPrincipal"));
            assertEquals("pw", serverAlias("jnditestjndp", "securityCredentials"));
        } finally {
            call(ResourceType.JNDI_SETTINGS, "DELETE", "$resourceID", "jnditestjndp");
        }
    }

    /**
     * Builds the JSON for alias jnditestjndi. Callers rename it with String.replace, which changes
     * every occurrence of the name in the string.
     */
    private static String alias(String description, String credentials) {
        return "{\"jndiAliasName\":\"jnditestjndi\",\"description\":\"" + description + "\",\"initialContextFactory\":"
                + "\"org.example.InitialContextFactory\",\"providerURL\":\"tcp://127.0.0.1:1\",\"securityPrincipal\":\"u\","
                + "\"securityCredentials\":\"" + credentials + "\"}";
    }

    /** A field of the server's JNDI alias, null when the server has no such alias. */
    private static String serverAlias(String name, String field) {
        IData input = IDataFactory.create();
        IDataUtil.put(input.getCursor(), "jndiAliasName", name);
        try {
            // Any exception becomes null, as does a missing field.
            return IDataUtil.getString(Service.doInvoke("wm.server.jndi", "getJNDIAliasData", input).getCursor(), field);
        } catch (Exception e) {
            return null;
        }
    }
}
