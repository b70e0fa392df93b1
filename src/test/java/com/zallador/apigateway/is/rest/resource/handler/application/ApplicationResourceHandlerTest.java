/*
 * Exercises the application resource through RestCalls with ResourceType.APPLICATION, where the
 * sub-paths apis and accessTokens manage registrations to APIs and credentials. The main test
 * builds an API with RestCalls.createApi and checks the registration from both sides. It then adds
 * and clears an API key, updates the application and bulk-deletes. The other tests check refusals,
 * storage of site URLs and a line-broken certificate.
 */
package com.zallador.apigateway.is.rest.resource.handler.application;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.security.KeyStore;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;

class ApplicationResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** An application with its own API key, registered to an API and unregistered again, updated and deleted. */
    @Test
    void applicationWithApiKeyRegisteredToAnApi() throws Exception {
        String name = "apptest-app-" + UUID.randomUUID();
        String apiId = RestCalls.createApi(name);
        String appId = value(call("POST", null, null, "name", name, "description", "first"), "id");
        String otherId = value(call("POST", null, null, "name", name + "-2"), "id");

        // apiIDs is passed as a String array, and the GET on apis must answer with the same array.
        call("POST", appId, "apis", "apiIDs", new String[] { apiId });
        assertArrayEquals(new String[] { apiId }, value(call("GET", appId, "apis"), "apiIDs"));
        // The registration is also visible from the API side, on its applications sub-path.
        IData[] consumers = value(RestCalls.call(ResourceType.API, "GET", apiId, "applications"), "applications");
        assertEquals(appId, value(consumers[0], "id"));

        String key = "apptest-key-" + UUID.randomUUID();
        call("POST", appId, "accessTokens", "type", "apiAccessKeyCredentials", "apiKey", key);
        IData app = ((IData[]) value(call("GET", appId, null), "applications"))[0];
        // The key is read back under accessTokens.apiAccessKey_credentials, a name that differs
        // from the type apiAccessKeyCredentials used to set it.
        assertEquals(key, value(app, "accessTokens", "apiAccessKey_credentials", "apiAccessKey"));
        // A key belongs to one application only.
        assertThrows(BadRequestException.class,
                () -> call("POST", otherId, "accessTokens", "type", "apiAccessKeyCredentials", "apiKey", key));
        // DELETE clears the key by the type name that POST takes.
        call("DELETE", appId, "accessTokens", "type", "apiAccessKeyCredentials");
        assertNull(value(((IData[]) value(call("GET", appId, null), "applications"))[0], "accessTokens", "apiAccessKey_credentials", "apiAccessKey"));

        // Here apiIDs is a single string, not an array; once the only API is removed, apiIDs is
        // absent from the answer.
        call("DELETE", appId, "apis", "apiIDs", apiId);
        assertNull(value(call("GET", appId, "apis"), "apiIDs"));
        // PUT with no sub-path answers with the application at the top level, not inside an
        // applications array.
        assertEquals("second", value(call("PUT", appId, null, "name", name, "description", "second"), "description"));

        // A bulk DELETE has no id; ids joins both application ids with a comma.
        call("DELETE", null, null, "ids", appId + "," + otherId);
        assertThrows(NotFoundException.class, () -> call("GET", appId, null));
        RestCalls.call(ResourceType.API, "DELETE", apiId, null);
    }

    /** No name (400), a create addressed to an id (405), an unknown API to register (400), unknown application or sub-path (404). */
    @Test
    void badRequestsAreRefused() throws Exception {
        assertThrows(BadRequestException.class, () -> call("POST", null, null, "description", "nameless"));
        assertThrows(MethodNotAllowedException.class, () -> call("POST", "apptest-id", null, "name", "apptest-app"));
        String appId = value(call("POST", null, null, "name", "apptest-app-" + UUID.randomUUID()), "id");
        // The application exists but the API id does not, so the refusal is a 400, not a 404.
        assertThrows(BadRequestException.class, () -> call("POST", appId, "apis", "apiIDs", new String[] { "apptest-no-api" }));
        // No apiIDs at all is a bad request too.
        assertThrows(BadRequestException.class, () -> call("POST", appId, "apis"));
        assertThrows(BadRequestException.class, () -> call("PUT", appId, "apis"));
        assertThrows(NotFoundException.class, () -> call("GET", appId, "apptest-no-path"));
        call("DELETE", appId, null);
        // A second delete of the same application is a not-found error.
        assertThrows(NotFoundException.class, () -> call("DELETE", appId, null));
    }

    /** The site URLs given with an application are kept, as the answer names them (siteURLs). */
    @Test
    void siteUrlsAreKept() throws Exception {
        String[] sites = { "https://apptest-site.example.com" };
        // siteURLs is a String array, compared element by element after the GET.
        String appId = value(call("POST", null, null, "name", "apptest-app-" + UUID.randomUUID(), "siteURLs", sites), "id");
        try {
            IData app = ((IData[]) value(call("GET", appId, null), "applications"))[0];
            assertArrayEquals(sites, value(app, "siteURLs"));
        } finally {
            call("DELETE", appId, null);
        }
    }

    /** A client certificate whose Base64 text is broken into lines, as in a PEM body, is taken. */
    @Test
    void certificateWithLineBreaksIsTaken() throws Exception {
        // Reads the JDK's cacerts truststore with its default password, changeit, to get a real
        // certificate without a fixture file.
        KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"),
                "changeit".toCharArray());
        // The MIME encoder breaks the Base64 text into lines of 76 characters joined by CRLF, as
        // in a PEM body; the test passes if the POST does not throw.
        String cert = Base64.getMimeEncoder().encodeToString(cacerts.getCertificate(cacerts.aliases().nextElement()).getEncoded());
        String appId = value(call("POST", null, null, "name", "apptest-app-" + UUID.randomUUID(), "identifiers", new IData[] {
                RestCalls.doc("key", "httpsCertificate", "name", "client.cer", "value", new String[] { cert }) }), "id");
        call("DELETE", appId, null);
    }

    private static IData call(String method, String id, String path, Object... values) throws Exception {
        return RestCalls.call(ResourceType.APPLICATION, method, id, path, values);
    }
}
