package com.zallador.apigateway.deployer.abe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveServiceCallerTest {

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
      z.putNextEntry(new ZipEntry("api/petstore.json"));
      z.write("{\"name\":\"petstore\"}".getBytes(StandardCharsets.UTF_8));
    }
    List<String> seen = new ArrayList<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/rest/apigateway/archive", ex -> {
      seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") + " "
          + ex.getRequestHeaders().getFirst("Authorization") + " "
          + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
      ex.sendResponseHeaders(200, zip.size());
      try (OutputStream out = ex.getResponseBody()) {
        zip.writeTo(out);
      }
    });
    server.start();
    try {
      Path assets = Files.writeString(dir.resolve("assets.json"), "{\"types\":[\"api\"]}");
      System.setProperty("dest.dir", dir.resolve("out").toString());
      System.setProperty("apigateway.is.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
      System.setProperty("apigateway.is.username", "Administrator");
      System.setProperty("apigateway.is.password", "manage");
      System.setProperty("apigateway.assets.file", assets.toString());
      ArchiveServiceCaller.main(new String[0]);
    } finally {
      server.stop(0);
    }
    String auth = "Basic " + Base64.getEncoder().encodeToString("Administrator:manage".getBytes(StandardCharsets.UTF_8));
    assertEquals(List.of("POST GET " + auth + " {\"types\":[\"api\"]}"), seen);
    assertEquals("{\"name\":\"petstore\"}", Files.readString(dir.resolve("out/api/petstore.json")));
  }

  @Test
  void missingDestDirIsRefused() {
    System.setProperty("apigateway.is.url", "http://127.0.0.1:1");
    Exception e = assertThrows(Exception.class, () -> ArchiveServiceCaller.main(new String[0]));
    assertEquals("The parameter dest.dir cannot be empty", e.getMessage());
  }
}
