package com.zallador.apigateway.is.rest.resource.handler.promotion;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;

/**
 * /promotions: assets sent as an archive to the destination stages' archive import. The destination gateway is played
 * on 127.0.0.1: it takes the archive from its multipart form (only from the stage's user) and answers its import result.
 */
class PromotionResourceHandlerTest {

    private static final String IMPORTED = "{\"ArchiveResult\":[{\"ApprovalConfiguration\":{\"name\":\"updateApplication\","
            + "\"id\":\"updateApplication\",\"status\":\"Success\",\"overwritten\":false}}]}";

    private static HttpServer destination;

    private static volatile String request;

    private static volatile String archiveEntries;

    private static String stageId;

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
        destination = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        destination.createContext("/rest/apigateway/archive/", exchange -> {
            byte[] form = exchange.getRequestBody().readAllBytes();
            request = exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("x-Promote-Assets") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type").startsWith("multipart/form-data; boundary=");
            String text = new String(form, StandardCharsets.ISO_8859_1);
            int zip = text.indexOf("PK\u0003\u0004");
            StringBuilder entries = new StringBuilder();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(form, zip, form.length - zip))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    entries.append(entry.getName()).append(' ');
                }
            }
            archiveEntries = entries.toString();
            boolean stageUser = ("Basic " + Base64.getEncoder().encodeToString("promoter:secret".getBytes(StandardCharsets.UTF_8)))
                    .equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] answer = IMPORTED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(stageUser ? 201 : 401, stageUser ? answer.length : -1);
            exchange.getResponseBody().write(stageUser ? answer : new byte[0]);
            exchange.close();
        });
        destination.start();
        stageId = (String) call(ResourceType.STAGE, "POST", "json", "{\"name\":\"promotionTest-stage\",\"url\":\"http://127.0.0.1:"
                + destination.getAddress().getPort() + "\",\"username\":\"promoter\",\"password\":\"secret\"}").get("stage", "id");
        call(ResourceType.APPROVAL_CONFIG, "POST", "json", "{\"approvalConfig\":{\"eventType\":\"updateApplication\",\"isEnabled\":false,"
                + "\"approvedEmailConfiguration\":{},\"rejectedEmailConfiguration\":{},\"initiateApprovalRequestEmailConfiguration\":{}}}");
    }

    @AfterAll
    static void stop() throws Exception {
        call(ResourceType.STAGE, "DELETE", "$resourceID", stageId);
        call(ResourceType.APPROVAL_CONFIG, "DELETE", "$resourceID", "updateApplication");
        destination.stop(0);
    }

    private static HandlerCall promote(String json) throws Exception {
        return call(ResourceType.PROMOTION, "POST", "overwrite", "true", "json", json);
    }

    @Test
    void assetsArePromotedListedAndDeleted() throws Exception {
        HandlerCall promoted = promote("{\"name\":\"promotionTest\",\"destinationStages\":[\"" + stageId + "\"],"
                + "\"promotedAssets\":{\"approval_configuration\":[\"updateApplication\"]}}");
        assertEquals("Success", promoted.get("promotion", "status"));
        assertEquals("Success", promoted.get("promotion", "promotionResults", "promotionTest-stage", "status"));
        assertEquals("/rest/apigateway/archive/?fixingMissingVersions=false&overwrite=* true true", request);
        assertTrue(archiveEntries.contains("APIGatewayAssets.acdl"), archiveEntries);

        String id = (String) promoted.get("promotion", "id");
        assertEquals("promotionTest", call(ResourceType.PROMOTION, "GET", "$resourceID", id).get("promotion", "name"));
        assertEquals(204, call(ResourceType.PROMOTION, "DELETE", "$resourceID", id).status);
        assertThrows(NotFoundException.class, () -> call(ResourceType.PROMOTION, "GET", "$resourceID", id));
    }

    @Test
    void refusedAndBadPromotionsAreReported() throws Exception {
        // The destination refuses the stage's user: the promotion is kept, as failed.
        call(ResourceType.STAGE, "PUT", "$resourceID", stageId, "json", "{\"name\":\"promotionTest-stage\",\"url\":\"http://127.0.0.1:"
                + destination.getAddress().getPort() + "\",\"username\":\"promoter\",\"password\":\"guess\"}");
        try {
            HandlerCall refused = promote("{\"name\":\"promotionTest-refused\",\"destinationStages\":[\"" + stageId + "\"],"
                    + "\"promotedAssets\":{\"approval_configuration\":[\"updateApplication\"]}}");
            assertEquals("Failure", refused.get("promotion", "status"));
            assertEquals("Failed", refused.get("promotion", "promotionResults", "promotionTest-stage", "status"));
            call(ResourceType.PROMOTION, "DELETE", "$resourceID", refused.get("promotion", "id"));
        } finally {
            call(ResourceType.STAGE, "PUT", "$resourceID", stageId, "json", "{\"name\":\"promotionTest-stage\",\"url\":\"http://127.0.0.1:"
                    + destination.getAddress().getPort() + "\",\"username\":\"promoter\",\"password\":\"secret\"}");
        }
        // An unknown stage; no assets; DELETE of the collection.
        assertThrows(BadRequestException.class, () -> promote("{\"name\":\"p\",\"destinationStages\":[\"promotionTest-none\"],"
                + "\"promotedAssets\":{\"approval_configuration\":[\"updateApplication\"]}}"));
        assertThrows(BadRequestException.class, () -> promote("{\"name\":\"p\",\"destinationStages\":[\"" + stageId + "\"],"
                + "\"promotedAssets\":{\"approval_configuration\":[]}}"));
        assertThrows(MethodNotAllowedException.class, () -> call(ResourceType.PROMOTION, "DELETE"));
    }
}
