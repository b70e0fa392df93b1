/*
 * Runs ArchiveServiceCaller as a separate Java process against a local HTTP server that plays the
 * source gateway's archive endpoint. The server records every request and answers with a prepared
 * zip archive. The test then checks that the caller sent exactly one request with the expected
 * method, override header, Basic credentials and assets body, and that it unpacked the archive
 * under dest.dir. A second test calls main directly with no dest.dir and expects it to refuse.
 */
package com.zallador.apigateway.deployer.abe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveServiceCallerTest {

  /**
   * These system properties are the caller's inputs. The direct main call reads them from this
   * JVM, so they are cleared after each test.
   */
  private static final String[] PROPS = { "dest.dir", "apigateway.is.url", "apigateway.is.username",
      "apigateway.is.password", "apigateway.assets.file" };

  @AfterEach
  void clearProperties() {
    for (String p : PROPS) {
      System.clearProperty(p);
    }
  }

  @Test
  void archiveOfTheSourceGatewayIsUnpackedIntoDestDir(@TempDir Path dir) throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(zip)) {
      z.putNextEntry(new ZipEntry("APIGatewayAssets.acdl"));
      z.write("<acdl/>".getBytes(StandardCharsets.UTF_8));
      z.putNextEntry(new ZipEntry("api/")); // a folder entry, as most archive tools write
      z.putNextEntry(new ZipEntry("api/petstore.json"));
      z.write("{\"name\":\"petstore\"}".getBytes(StandardCharsets.UTF_8));
    }
    List<String> seen = new ArrayList<>();
    // Port 0 lets the system pick a free port, which is read back into the gateway URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/rest/apigateway/archive", ex -> {
      // Each request is recorded as method, override header, Authorization header and trimmed
      // body, joined by spaces, so one string comparison checks them all.
      seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") + " "
          + ex.getRequestHeaders().getFirst("Authorization") + " "
          + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
      // Every request gets the whole archive with a known length.
      ex.sendResponseHeaders(200, zip.size());
      try (OutputStream out = ex.getResponseBody()) {
        zip.writeTo(out);
      }
    });
    server.start();
    try {
      Path assets = Files.writeString(dir.resolve("assets.json"), "{\"types\":[\"api\"]}");
      // Run as the README gives it, with the package's cli/bin (its conf/log4j2.properties) on the class path.
      Process caller = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
          "packages/WmAPIGateway/cli/bin" + File.pathSeparator + System.getProperty("java.class.path"),
          "-Ddest.dir=" + dir.resolve("out"), "-Dapigateway.is.url=http://127.0.0.1:" + server.getAddress().getPort() + "/",
          "-Dapigateway.is.username=Administrator", "-Dapigateway.is.password=manage", "-Dapigateway.assets.file=" + assets,
          "-Dapigateway.logging.level=info", ArchiveServiceCaller.class.getName()).redirectErrorStream(true).start();
      // The merged output is read to its end before waitFor, so a full pipe cannot stall the child
      // process.
      String out = new String(caller.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(0, caller.waitFor(), out);
      assertFalse(out.contains("Exception"), out);
    } finally {
      server.stop(0);
    }
    String auth = "Basic " + Base64.getEncoder().encodeToString("Administrator:manage".getBytes(StandardCharsets.UTF_8));
    // Exactly one request is expected: a POST carrying the override "GET", Basic credentials built
    // from "Administrator:manage", and the assets file as the body.
    assertEquals(List.of("POST GET " + auth + " {\"types\":[\"api\"]}"), seen);
    // The folder entry and the file inside it must both unpack under the out directory, with the
    // file content unchanged.
    assertEquals("{\"name\":\"petstore\"}", Files.readString(dir.resolve("out/api/petstore.json")));
  }

  @Test
  void missingDestDirIsRefused() {
    // Only the URL is set, so the check on dest.dir is the one that fails.
    System.setProperty("apigateway.is.url", "http://127.0.0.1:1");
    Exception e = assertThrows(Exception.class, () -> ArchiveServiceCaller.main(new String[0]));
    assertEquals("The parameter dest.dir cannot be empty", e.getMessage());
  }
}
