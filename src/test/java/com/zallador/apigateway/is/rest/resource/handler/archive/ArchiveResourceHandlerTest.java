/*
 * Round-trips an approval configuration through the archive resource. The configuration is
 * created, exported to bytes and deleted, then imported from a loopback HTTP server that serves
 * those bytes, and finally read back. Other tests check that incomplete or unsupported archive
 * requests are refused as bad requests. They also check that exporting the passwordExpiry setting
 * with its users yields a zip with an entry for it.
 */
package com.zallador.apigateway.is.rest.resource.handler.archive;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;

/** /archive: assets exported as an archive, and an archive imported from the location it is served at. */
class ArchiveResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void exportedAssetIsImportedBack() throws Exception {
        call(ResourceType.APPROVAL_CONFIG, "POST", "json", "{\"approvalConfig\":{\"eventType\":\"subscribePackage\","
                + "\"isEnabled\":true,\"approversGroupId\":\"Administrators\",\"approvalMode\":\"anyone\","
                + "\"approvedEmailConfiguration\":{},\"rejectedEmailConfiguration\":{},"
                + "\"initiateApprovalRequestEmailConfiguration\":{}}}");
        // The export selects assets by a type key and an id; the answer body is the archive's
        // bytes.
        byte[] archive = call(ResourceType.ARCHIVE, "GET", "approvalConfigurations", "subscribePackage").body;
        call(ResourceType.APPROVAL_CONFIG, "DELETE", "$resourceID", "subscribePackage");
        // A second delete failing with NotFound confirms that the first one removed the
        // configuration, so the import below has something to restore.
        assertThrows(NotFoundException.class, () -> call(ResourceType.APPROVAL_CONFIG, "DELETE", "$resourceID", "subscribePackage"));

        // Port 0 lets the system choose a free port, which is read back through getAddress();
        // every path on this server answers with the exported bytes.
        HttpServer archiveHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        archiveHost.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, archive.length);
            exchange.getResponseBody().write(archive);
            exchange.close();
        });
        archiveHost.start();
        try {
            // The gateway fetches the archive from this location, so the server must still be
            // running here; the finally block stops it even if the import fails.
            HandlerCall imported = call(ResourceType.ARCHIVE, "POST", "overwrite", "*",
                    "location", "http://127.0.0.1:" + archiveHost.getAddress().getPort() + "/archive.zip");
            assertEquals(201, imported.status);
        } finally {
            archiveHost.stop(0);
        }
        HandlerCall restored = call(ResourceType.APPROVAL_CONFIG, "GET", "$resourceID", "subscribePackage");
        // The approvers group coming back as stored proves the configuration was rebuilt from the
        // archive, and the delete after it leaves nothing behind.
        assertEquals("Administrators", restored.get("approvalConfig", "approversGroupId"));
        call(ResourceType.APPROVAL_CONFIG, "DELETE", "$resourceID", "subscribePackage");
    }

    @Test
    void badArchiveRequestsAreRefused() {
        // Nothing to export; an unknown asset id; an archive location that is not http(s).
        assertThrows(BadRequestException.class, () -> call(ResourceType.ARCHIVE, "GET"));
        assertThrows(BadRequestException.class, () -> call(ResourceType.ARCHIVE, "GET", "approvalConfigurations", "archiveTest-none"));
        assertThrows(BadRequestException.class, () -> call(ResourceType.ARCHIVE, "POST", "location", "file:///etc/hosts"));
    }

    @Test
    void passwordExpirySettingIsExportedWithItsUsers() throws Exception {
        // The stored setting has no applicable users.
        byte[] archive = call(ResourceType.ARCHIVE, "GET", "configurations", "passwordExpiry", "include-users", "true").body;
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            // getNextEntry returns null after the last entry, which ends the loop; only the entry
            // names are collected.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                entries.add(entry.getName());
            }
        }
        // The list of names is the failure message, so a missing entry shows what the archive did
        // hold.
        assertTrue(entries.stream().anyMatch(name -> name.endsWith("passwordExpiry")), entries.toString());
    }
}
