package com.zallador.apigateway.migration.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.DataStoreNode;

/**
 * Runs the migration tool's main in a child JVM, as its script does, over a copy of the package in an
 * installation layout (IntegrationServer/instances/default/packages/WmAPIGateway, the tool writes to it).
 * The copy's tenant is "migtest" and the tool's source tenant "migsrc", so the test's indices are its own.
 */
class MigrationCoreTest {

    private static final Path PACKAGE = Paths.get("packages/WmAPIGateway");

    @TempDir
    static Path work;

    private static Path home;

    private static Path pkg;

    private static String dataStore;

    /** Exit status of the last run. */
    private static int exit;

    @BeforeAll
    static void setUp() throws Exception {
        home = work.resolve("IntegrationServer");
        pkg = home.resolve("instances/default/packages/WmAPIGateway");
        try (Stream<Path> files = Files.walk(PACKAGE)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = pkg.resolve(PACKAGE.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        Path config = pkg.resolve("config/resources/elasticsearch/config.properties");
        Files.writeString(config, Files.readString(config).replaceAll("(?m)^pg.gateway.elasticsearch.tenantId=.*\\R?", "")
                + "\npg.gateway.elasticsearch.tenantId=migtest\n");
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(config)) {
            settings.load(in);
        }
        String hosts = settings.getProperty("pg.gateway.elasticsearch.hosts");
        DataStoreNode.start(Integer.parseInt(hosts.substring(hosts.lastIndexOf(':') + 1)));
        dataStore = "http://" + hosts;
        tearDown();
    }

    @AfterAll
    static void tearDown() throws Exception {
        es("DELETE", "/gateway_migtest_*,gateway_migsrc_*", null);
    }

    @Test
    void helpPrintsTheCommands() throws Exception {
        String out = run("help");
        for (String command : List.of("Usage:migrate", "datastore", "apigateway", "clean", "reindex", "transform")) {
            assertTrue(out.contains(command), out);
        }
    }

    @Test
    void unknownCommandFails() throws Exception {
        String out = run("migrate");
        assertTrue(out.contains("No Such command - migrate"), out);
        assertEquals(1, exit);
    }

    @Test
    void reindexCopiesTheCoreIndicesOfTheSourceTenant() throws Exception {
        es("PUT", "/gateway_migsrc_internalsettings/_doc/apiGatewayVersion?refresh=true", "{\"apiGWSystemVersion\":\"10.15.0.0\"}");
        es("PUT", "/gateway_migsrc_apis/_doc/api1?refresh=true", "{\"id\":\"api1\",\"apiName\":\"petstore\"}");

        String out = run("reindex", "-indicesType", "core", "-sourceESHostUrl", dataStore);

        assertTrue(out.contains("Data store successfully migrated"), out);
        assertEquals(0, exit, out);
        assertTrue(es("GET", "/gateway_migtest_apis/_doc/api1", null).contains("\"apiName\":\"petstore\""));
    }

    @Test
    void reindexRejectsAMissingOrUnknownArgument() throws Exception {
        String out = run("reindex", "-indicesType", "core");
        assertTrue(out.contains("Arguments indicesType and sourceESHostUrl are mandatory"), out);
        assertEquals(1, exit);
        out = run("reindex", "-indicesType", "events", "-sourceESHostUrl", dataStore);
        assertTrue(out.contains("Invalid indicesType events"), out);
        assertEquals(1, exit);
    }

    /** The first run renames "#!" keys and marks the store migrated; a later run skips the handler. */
    @Test
    void transformRenamesHashBangKeysOnce() throws Exception {
        es("PUT", "/gateway_migtest_policyactions/_doc/pa1?refresh=true", "{\"id\":\"pa1\",\"parameters\":{\"pg#!soapToRest\":true}}");

        String out = run("transform");

        assertTrue(out.contains("Execution result of the handler: replaceDotMigrationHandler - PASSED"), out);
        assertEquals(0, exit, out);
        assertTrue(es("GET", "/gateway_migtest_policyactions/_doc/pa1", null).contains("{\"pg.soapToRest\":true}"));
        assertTrue(es("GET", "/gateway_migtest_internalsettings/_doc/migrationstatus", null).contains("\"migrationStatus\":true"));

        es("PUT", "/gateway_migtest_policyactions/_doc/pa2?refresh=true", "{\"id\":\"pa2\",\"parameters\":{\"a#!b\":1}}");
        out = run("transform");

        assertTrue(out.contains("Skipped handler: replaceDotMigrationHandler"), out);
        assertTrue(es("GET", "/gateway_migtest_policyactions/_doc/pa2", null).contains("{\"a#!b\":1}"));
    }

    /** Runs MigrationCore with the package's bin/migrate first on the class path and the installation given by system properties. */
    private static String run(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", pkg.resolve("bin/migrate") + System.getProperty("path.separator") + System.getProperty("java.class.path"),
                "-Dwatt.migration.server.homeDir=" + home, "-Dwatt.migration.server.pkgDir=" + pkg,
                "-DsrcTenantName=migsrc", "-DreindexStatusCheckSleepInterval=100", MigrationCore.class.getName()));
        command.addAll(Arrays.asList(args));
        Path log = work.resolve("out.txt");
        Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean ended = process.waitFor(3, TimeUnit.MINUTES);
        process.destroyForcibly().waitFor();
        String out = new String(Files.readAllBytes(log));
        assertTrue(ended, "the tool did not end: " + out);
        exit = process.exitValue();
        return out;
    }

    private static String es(String method, String path, String json) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(dataStore + path)).header("Content-Type", "application/json");
        request.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
