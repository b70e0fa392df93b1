/*
 * Tests that an archive imported as a promotion leaves a rollback entry. An approval configuration
 * is created and exported as an archive, and a local HttpServer serves those bytes as the import
 * location. A POST to the archive resource then imports them, carrying promotion details as header
 * arguments. The rollback list is searched by promotionId, and the entry is read by id, deleted
 * and checked to be gone.
 */
package com.zallador.apigateway.is.rest.resource.handler.promotion;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;

/** /rollbacks: an archive imported as a promotion (x-Promote-Assets) leaves a rollback entry on this stage. */
class RollbackResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void promotedImportLeavesARollback() throws Exception {
        // The configuration exists only to give the export something to hold; it is deleted in the
        // finally block below.
        call(ResourceType.APPROVAL_CONFIG, "POST", "json", "{\"approvalConfig\":{\"eventType\":\"registerApplication\",\"isEnabled\":true,\"approversGroupId\":\"Administrators\","
                + "\"approvedEmailConfiguration\":{},\"rejectedEmailConfiguration\":{},\"initiateApprovalRequestEmailConfiguration\":{}}}");
        // The exported archive bytes become the body the source server returns.
        byte[] archive = call(ResourceType.ARCHIVE, "GET", "approvalConfigurations", "registerApplication").body;
        HttpServer source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context answers every path with the archive, so the location needs no particular
        // path.
        source.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, archive.length);
            exchange.getResponseBody().write(archive);
            exchange.close();
        });
        source.start();
        try {
            // The header pairs supply sourceStage, promotedBy, promotionName and promotionId; the
            // checks below match these against the rollback entry.
            call(ResourceType.ARCHIVE, "POST", "overwrite", "*", "location", "http://127.0.0.1:" + source.getAddress().getPort(),
                    "header:sourceStage", "rollbackTest-source", "header:promotedBy", "Administrator", "header:x-Promote-Assets", "true",
                    "header:promotionName", "rollbackTest-promotion", "header:promotionId", "rollbackTest-id");
        } finally {
            // Stops the source and removes the configuration even when the import fails.
            source.stop(0);
            call(ResourceType.APPROVAL_CONFIG, "DELETE", "$resourceID", "registerApplication");
        }
        // Other rollbacks may already exist, so the entry is picked by the promotionId sent above;
        // get() throws NoSuchElementException if none matches.
        IData rollback = Arrays.stream((IData[]) call(ResourceType.ROLLBACK, "GET").get("rollback"))
                .filter(r -> "rollbackTest-id".equals(HandlerCall.value(r, "promotionId"))).findFirst().get();
        String id = (String) HandlerCall.value(rollback, "id");
        // The rollback's name is the promotionName header value.
        assertEquals("rollbackTest-promotion", call(ResourceType.ROLLBACK, "GET", "$resourceID", id).get("rollback", "name"));
        assertEquals("rollbackTest-source", HandlerCall.value(rollback, "sourceStage"));

        assertEquals(204, call(ResourceType.ROLLBACK, "DELETE", "$resourceID", id).status);
        assertThrows(NotFoundException.class, () -> call(ResourceType.ROLLBACK, "GET", "$resourceID", id));
        // Deleting the collection as a whole is not allowed.
        assertThrows(MethodNotAllowedException.class, () -> call(ResourceType.ROLLBACK, "DELETE"));
    }

    @Test
    void rollbackOfAnUnknownIdIsNotFound() {
        // A PUT on an id that has no rollback is not found.
        assertThrows(NotFoundException.class, () -> call(ResourceType.ROLLBACK, "PUT", "$resourceID", "rollbackTest-none"));
    }
}
