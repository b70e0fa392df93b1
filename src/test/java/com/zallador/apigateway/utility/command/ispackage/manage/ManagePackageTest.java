/*
 * Tests the package install tool against a local JDK HTTP server bound to a free port on
 * 127.0.0.1. The server's /rest/is/packages handler records the request method, Authorization
 * header and body, then answers with fixed JSON. This lets the tests check both what the tool sent
 * and how it reports a 200 or a 401 answer. A third test checks the error for a package path that
 * does not exist, with no server started.
 */
package com.zallador.apigateway.utility.command.ispackage.manage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.zallador.apigateway.utility.ToolInstallation;

class ManagePackageTest {

    @TempDir
    Path dir;

    @Test
    void mainPostsThePackageZipToTheServer() throws Exception {
        Path zip = Files.write(dir.resolve("MyPackage.zip"), "zip-bytes".getBytes(StandardCharsets.US_ASCII));
        // StringBuffer, because the handler appends on a server thread and the test thread reads
        // the result after stop.
        StringBuffer request = new StringBuffer();
        // Port 0 lets the system pick a free port, which getAddress later reads back for the -port
        // argument.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest/is/packages", exchange -> {
            request.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestHeaders().getFirst("Authorization")).append(' ')
                    .append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] answer = "{\"status\":\"installed\"}".getBytes(StandardCharsets.US_ASCII);
            // The exact body length is sent in the headers before the body is written.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            // Closing the exchange ends the response, so the tool's read of the reply can return.
            exchange.close();
        });
        server.start();
        String out;
        try {
            out = run("-pkgPath", zip.toString(), "-host", "127.0.0.1", "-port", String.valueOf(server.getAddress().getPort()),
                    "-user", "Administrator", "-pwd", "manage");
        } finally {
            // In finally, so the server is stopped at once even when the run throws.
            server.stop(0);
        }
        assertTrue(out.contains("Response Code : 200") && out.contains("executed successfully. {\"status\":\"installed\"}"), out);
        // The request must be a POST whose Authorization header holds this exact Basic value; the
        // trailing space separates the header from the body in the recorded string.
        assertTrue(request.toString().startsWith("POST Basic QWRtaW5pc3RyYXRvcjptYW5hZ2U= "), request.toString());
        // The zip must go in a multipart part named file that carries the original file name, with
        // its bytes unchanged.
        assertTrue(request.toString().contains("name=\"file\"; filename=\"MyPackage.zip\"") && request.toString().contains("zip-bytes"), request.toString());
    }

    @Test
    void mainReportsAFailureWhenTheServerRejectsThePackage() throws Exception {
        Path zip = Files.write(dir.resolve("MyPackage.zip"), "zip-bytes".getBytes(StandardCharsets.US_ASCII));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest/is/packages", exchange -> {
            // Reads the whole upload before replying with 401 and an error body.
            exchange.getRequestBody().readAllBytes();
            byte[] answer = "{\"error\":\"denied\"}".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(401, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String out;
        try {
            out = run("-pkgPath", zip.toString(), "-host", "127.0.0.1", "-port", String.valueOf(server.getAddress().getPort()),
                    "-user", "Administrator", "-pwd", "wrong");
        } finally {
            server.stop(0);
        }
        // The failure message must carry both the server's status and its body, and the success
        // text must not appear.
        assertTrue(out.contains("failed with status 401. {\"error\":\"denied\"}") && !out.contains("executed successfully"), out);
    }

    @Test
    void mainRejectsAPackagePathThatDoesNotExist() throws Exception {
        // No host or port is given; the missing file must be reported.
        String out = run("-pkgPath", dir.resolve("Missing.zip").toString(), "-user", "Administrator", "-pwd", "manage");
        assertTrue(out.contains("Missing.zip provided for the parameter -pkgPath does not exist"), out);
    }

    private String run(String... args) throws Exception {
        return new ToolInstallation(dir.resolve("install"), "managetestpkg").run(ManagePackage.class, args);
    }
}
