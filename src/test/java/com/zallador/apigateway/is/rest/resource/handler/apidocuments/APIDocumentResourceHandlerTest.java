/*
 * Tests the API document resource through RestCalls with no sub-path, and the document manager
 * bean directly. Most refusals surface as exceptions from the handler. A DELETE without an id only
 * sets status 400, so that test reads RestCalls.status instead.
 */
package com.zallador.apigateway.is.rest.resource.handler.apidocuments;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.api.model.APIDocument;
import com.zallador.apigateway.core.manager.APIDocumentManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;

class APIDocumentResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** POST, GET, PUT and DELETE of an API document; a document that is gone is 404. */
    @Test
    void documentLifecycle() throws Exception {
        String name = "doctest-doc-" + UUID.randomUUID();
        // POST answers with the new document's id at the top level; GET by id returns a documents
        // array whose first entry is that document.
        String id = value(call("POST", null, "fileName", "doctest.txt", "displayName", name, "fileContent", "aGk="), "id");
        assertEquals(name, value(((IData[]) value(call("GET", id), "documents"))[0], "displayName"));
        call("PUT", id, "fileName", "doctest.txt", "displayName", name + "-2", "fileContent", "aGk=");
        assertEquals(name + "-2", value(((IData[]) value(call("GET", id), "documents"))[0], "displayName"));
        call("DELETE", id);
        assertEquals(204, RestCalls.status);
        assertThrows(NotFoundException.class, () -> call("GET", id));
        // A second delete of the same id throws a not-found exception, unlike the 204 status of
        // the first.
        assertThrows(NotFoundException.class, () -> call("DELETE", id));
    }

    /** An update of an unknown document is 400, a create addressed to an id is 405, a delete without an id is 400. */
    @Test
    void badRequestsAreRefused() throws Exception {
        assertThrows(BadRequestException.class, () -> call("PUT", "doctest-no-doc", "fileName", "doctest.txt"));
        String id = value(call("POST", null, "fileName", "doctest.txt", "displayName", "doctest", "fileContent", "aGk="), "id");
        assertThrows(MethodNotAllowedException.class, () -> call("POST", id, "fileName", "doctest.txt"));
        // This call does not throw: the handler answers with status 400, so the test reads
        // RestCalls.status, which is reset to null before each call.
        call("DELETE", null);
        assertEquals(400, RestCalls.status);
        // Deletes the document made for the 405 check.
        call("DELETE", id);
    }

    /** A patch of a document that is not stored is a not-found error. */
    @Test
    void patchOfUnknownDocumentIsNotFound() {
        APIDocument document = new APIDocument();
        document.setId("doctest-no-doc");
        document.setDisplayName("doctest");
        // Calls the manager's patch directly, bypassing the REST handler, with an id that is not
        // stored.
        assertThrows(NotFoundException.class,
                () -> ((APIDocumentManager) BeanConfigUtil.getInstance().getBean(APIDocumentManager.BEAN_NAME)).patch(document));
    }

    private static IData call(String method, String id, Object... values) throws Exception {
        return RestCalls.call(ResourceType.API_DOCUMENT, method, id, null, values);
    }
}
