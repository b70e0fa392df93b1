/*
 * Puts a known log file in the server's logs folder, downloads the zip through the handler and
 * unpacks it into a map from entry name to text, then looks for that file and for the components'
 * folder entries. The finally block undoes everything the test made: the log file, the
 * IntegrationServer folder when the logs folder did not exist before, any diagnostics_ zips under
 * user.dir/temp, and that temp folder if it was new. The POST refusal is checked only after
 * cleanup.
 */
package com.zallador.apigateway.is.rest.resource.handler.logAggregation;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.Resources;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.exceptions.MethodNotAllowedException;

/** GET /logAggregation/downloadLogs: a zip of the host's diagnostic data (its log files) and the components' folders. */
class DownloadLogsResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void logsAreDownloadedAsZip() throws Exception {
        File logs = new File(new Resources().getServerDir(), "logs");
        // When the logs folder already exists, made stays null and nothing under the install root
        // is deleted afterwards.
        File made = logs.exists() ? null : new File(new Resources().getInstallRootDir(), "IntegrationServer");
        File log = new File(logs, "logsTest-server.log");
        File temp = new File(System.getProperty("user.dir"), "temp");
        // Recorded before the download so that the temp folder is removed only when it did not
        // exist beforehand.
        boolean tempMade = !temp.exists();
        try {
            logs.mkdirs();
            Files.write(log.toPath(), "logsTest line".getBytes(StandardCharsets.UTF_8));
            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(call(ResourceType.DOWNLOAD_LOGS, "GET").body))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                    // Folder entries have no content and map to empty strings, which is why they
                    // are checked with containsKey rather than by their text.
                    entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            assertEquals("logsTest line", entries.get("logs/logsTest-server.log"));
            // The failure message lists every entry name, so a failing run shows what the zip
            // actually held.
            assertTrue(entries.containsKey("InternalDataStore/logs/") && entries.containsKey("APIGatewayUI/config/"), entries.keySet().toString());
        } finally {
            log.delete();
            if (made != null) {
                FileUtils.deleteDirectory(made);
            }
            File[] zips = temp.listFiles((dir, name) -> name.startsWith("diagnostics_"));
            // listFiles answers null when temp is missing or cannot be listed, so an empty array
            // stands in for it.
            for (File zip : zips == null ? new File[0] : zips) {
                zip.delete();
            }
            if (tempMade) {
                temp.delete();
            }
        }
        assertThrows(MethodNotAllowedException.class, () -> call(ResourceType.DOWNLOAD_LOGS, "POST"));
    }
}
