/*
 * Tests the migration tool as a separate process against two local data stores. Setup copies the
 * package into an installation layout under a temporary directory, sets the copy's tenant to
 * "migtest", and starts the data store named in the copied settings. It also starts a second node
 * in a child JVM on port 9241 as the old installation's store. Each test calls run, which starts
 * MigrationCore in a new JVM and returns its output, with the exit status kept in a static field.
 * The es helpers read and write documents over HTTP. The same run helper drives help and argument
 * errors, reindex, transform and the full apigateway migration.
 */
package com.zallador.apigateway.migration.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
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

    /**
     * Relative to the working directory the tests start in; setUp copies everything below it.
     */
    private static final Path PACKAGE = Paths.get("packages/WmAPIGateway");

    /**
     * JUnit makes and removes this directory once for the class, because the field is static.
     */
    @TempDir
    static Path work;

    private static Path home;

    private static Path pkg;

    /**
     * Base URL of the new installation's data store, built from the hosts setting of the copied
     * config.
     */
    private static String dataStore;

    /** An old installation's data store: a second node on this machine, in a child JVM. */
    private static final String OLD_DATA_STORE = "http://127.0.0.1:9241";

    /**
     * The old data store's JVM; stopped once after all tests.
     */
    private static Process oldNode;

    /** Exit status of the last run. */
    private static int exit;

    @BeforeAll
    static void setUp() throws Exception {
        // The installation root inside the temporary directory; run passes it and the package path
        // to the tool as system properties.
        home = work.resolve("IntegrationServer");
        pkg = home.resolve("instances/default/packages/WmAPIGateway");
        // Files.walk visits a directory before its contents, so each directory is created before
        // files are copied into it.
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
        // Removes any tenantId line, including its line break, and appends the test's own; for
        // example "a=1\npg.gateway.elasticsearch.tenantId=x\nb=2" becomes
        // "a=1\nb=2\npg.gateway.elasticsearch.tenantId=migtest\n".
        Files.writeString(config, Files.readString(config).replaceAll("(?m)^pg.gateway.elasticsearch.tenantId=.*\\R?", "")
                + "\npg.gateway.elasticsearch.tenantId=migtest\n");
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(config)) {
            settings.load(in);
        }
        String hosts = settings.getProperty("pg.gateway.elasticsearch.hosts");
        // The port is whatever follows the last colon of the hosts value; for "localhost:9200"
        // this starts a node on 9200.
        DataStoreNode.start(Integer.parseInt(hosts.substring(hosts.lastIndexOf(':') + 1)));
        dataStore = "http://" + hosts;
        // Clears indices left by an earlier run before any test writes to them; it runs again
        // after all tests.
        tearDown();
        // Runs the same node class in a child JVM on the class path of this test, with its output
        // kept in old-node.txt for diagnosis.
        oldNode = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx512m", "-cp",
                System.getProperty("java.class.path"), DataStoreNode.class.getName(), "9241").redirectErrorStream(true)
                .redirectOutput(work.resolve("old-node.txt").toFile()).start();
        // es returns null while the node refuses connections; this waits up to 240 × 500 ms, that
        // is two minutes, for its first answer.
        for (int i = 0; i < 240 && es(OLD_DATA_STORE, "GET", "/", null) == null; i++) {
            Thread.sleep(500);
        }
    }

    @AfterAll
    static void stopOldNode() throws Exception {
        oldNode.destroy();
        // Waits at most a minute for the child JVM to exit after the request to end it.
        oldNode.waitFor(1, TimeUnit.MINUTES);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // The wildcard pattern removes every index of both test tenants and nothing of other
        // tenants.
        es("DELETE", "/gateway_migtest_*,gateway_migsrc_*", null);
    }

    @Test
    void helpPrintsTheCommands() throws Exception {
        String out = run("help");
        // Each command name, and the usage line, must appear in the help text.
        for (String command : List.of("Usage:migrate", "datastore", "apigateway", "clean", "reindex", "transform")) {
            assertTrue(out.contains(command), out);
        }
    }

    @Test
    void unknownCommandFails() throws Exception {
        // "migrate" is not one of the tool's commands; the tool says so and exits with 1.
        String out = run("migrate");
        assertTrue(out.contains("No Such command - migrate"), out);
        assertEquals(1, exit);
    }

    @Test
    void reindexCopiesTheCoreIndicesOfTheSourceTenant() throws Exception {
        String out = reindexFromOldDataStore();

        assertTrue(out.contains("Data store successfully migrated"), out);
        assertEquals(0, exit, out);
        // The document api1 written into the old store's migsrc tenant must now exist in the new
        // store's migtest apis index.
        assertTrue(es("GET", "/gateway_migtest_apis/_doc/api1", null).contains("\"apiName\":\"petstore\""));
    }

    @Test
    void reindexRejectsAMissingOrUnknownArgument() throws Exception {
        // Leaving out sourceESHostUrl is reported as a missing mandatory argument.
        String out = run("reindex", "-indicesType", "core");
        assertTrue(out.contains("Arguments indicesType and sourceESHostUrl are mandatory"), out);
        assertEquals(1, exit);
        // "events" is rejected as an indicesType, while "core" is accepted by the reindex test.
        out = run("reindex", "-indicesType", "events", "-sourceESHostUrl", dataStore);
        assertTrue(out.contains("Invalid indicesType events"), out);
        assertEquals(1, exit);
    }

    /** The first run renames "#!" keys and marks the store migrated; a later run skips the handler. */
    @Test
    void transformRenamesHashBangKeysOnce() throws Exception {
        // refresh=true makes the document searchable at once, so the tool's run sees it.
        es("PUT", "/gateway_migtest_policyactions/_doc/pa1?refresh=true", "{\"id\":\"pa1\",\"parameters\":{\"pg#!soapToRest\":true}}");

        String out = run("transform");

        assertTrue(out.contains("Execution result of the handler: replaceDotMigrationHandler - PASSED"), out);
        assertEquals(0, exit, out);
        // The key "pg#!soapToRest" must come back as "pg.soapToRest" with its value unchanged.
        assertTrue(es("GET", "/gateway_migtest_policyactions/_doc/pa1", null).contains("{\"pg.soapToRest\":true}"));
        // The migration-status document is what makes the second run below skip the handler.
        assertTrue(es("GET", "/gateway_migtest_internalsettings/_doc/migrationstatus", null).contains("\"migrationStatus\":true"));

        es("PUT", "/gateway_migtest_policyactions/_doc/pa2?refresh=true", "{\"id\":\"pa2\",\"parameters\":{\"a#!b\":1}}");
        out = run("transform");

        assertTrue(out.contains("Skipped handler: replaceDotMigrationHandler"), out);
        // pa2 was written after the first run, so its "#!" key staying unchanged shows that the
        // handler did not run again.
        assertTrue(es("GET", "/gateway_migtest_policyactions/_doc/pa2", null).contains("{\"a#!b\":1}"));
    }

    /**
     * datastore, then apigateway -srcDir: the handlers run over an old installation (the host's migration utility, its
     * files, the profile's folders and settings) and over the data store's documents; those for versions up to the
     * source's (10.15) are skipped.
     */
    @Test
    void apigatewayRunsTheHandlersOverAnOldInstallation() throws Exception {
        Path old = work.resolve("old");
        Path oldPkg = old.resolve("IntegrationServer/instances/default/packages/WmAPIGateway");
        write(oldPkg.resolve("manifest.v3"), "<Values version=\"2.0\"><value name=\"version\">10.15.0.0</value></Values>");
        // Points the old installation at the second node on 9241, which the datastore command
        // reads through -dstoreSrc.
        write(oldPkg.resolve("config/resources/elasticsearch/config.properties"), "pg.gateway.elasticsearch.hosts=127.0.0.1:9241\n");
        es(OLD_DATA_STORE, "PUT", "/gateway_migsrc_internalsettings/_doc/apiGatewayVersion?refresh=true", "{\"apiGWSystemVersion\":\"10.15.0.0\"}");
        // A configuration with a "#!" key in the old store; after both commands it must reach the
        // new store with the key as "a.b".
        es(OLD_DATA_STORE, "PUT", "/gateway_migsrc_configurations/_doc/custom9?refresh=true", "{\"configId\":\"custom9\",\"properties\":{\"a#!b\":\"1\"}}");
        write(oldPkg.resolve("config/resources/security/saml_groups_mapping.xml"), "<groups/>");
        write(old.resolve("IntegrationServer/instances/default/config/JWT/jwt.cnf"), "<IDataXMLCoder version=\"1.0\"><record/></IDataXMLCoder>");
        write(old.resolve("InternalDataStore/config/elasticsearch.yml"), "old.setting: kept\n");
        Path oldProfile = old.resolve("profiles/IS_default/apigateway");
        // An older file: no pagination key, a dashboard URL without a port.
        write(oldProfile.resolve("config/uiconfiguration.properties"), UI_SETTINGS.replace("apigw.num.results.pagination=10\n", "")
                + "apigw.is.timeout=42\napigw.dashboard.url=http://dashhost\n");
        write(oldProfile.resolve("config/keystore/old.jks"), "keystore");
        write(oldProfile.resolve("config/passman/passman.cnf"), "encryptor.default=AES\n");
        write(oldProfile.resolve("dashboard/config/dashboard.yml"), "old: true\n");
        for (String folder : FOLDERS) {
            write(oldProfile.resolve(folder + "/sub/nested.txt"), "nested");
        }
        // This installation: the host's migration utility, its bundled data store's settings and its profile.
        Path migrate = write(home.resolve("bin/migrate/migrate.sh"), "#!/bin/sh\nexec '" + Paths.get(System.getProperty("java.home"), "bin", "java")
                + "' -cp '" + System.getProperty("java.class.path") + "' " + stubs.host.Migrate.class.getName() + " \"$@\"\n");
        // Without the executable bit the tool could not start the script.
        migrate.toFile().setExecutable(true);
        write(work.resolve("EventDataStore/config/elasticsearch.yml"), "cluster.name: new\n");
        Path profile = work.resolve("profiles/IS_default/apigateway");
        // The new profile's default language is "de"; after migration it must be the old file's
        // "en", showing that the old value wins.
        write(profile.resolve("config/uiconfiguration.properties"), UI_SETTINGS.replace("=en", "=de"));
        Files.createDirectories(profile.resolve("config/keystore"));
        Files.createDirectories(profile.resolve("config/passman"));
        Files.createDirectories(profile.resolve("dashboard/config"));
        // The data store comes first (its documents are the old one's), then the installation.
        es("DELETE", "/gateway_migtest_internalsettings/_doc/migrationstatus?refresh=true", null);
        // Copies the old store's documents into the new one first, with backup off, since the
        // apigateway command then works over the migrated documents.
        String out = run("datastore", "-dstoreSrc", oldPkg.resolve("config/resources/elasticsearch/config.properties").toString(), "-backup", "false");
        assertTrue(out.contains("Data store successfully migrated"), out);
        // A password-manager entry keyed by the email destination's password.
        es("PUT", "/gateway_migtest_configurations/_doc/emailDestinationConfig?refresh=true",
                "{\"configId\":\"emailDestinationConfig\",\"properties\":{\"password\":\"mailpw\"}}");
        // An entry whose id is the email destination's password value; the migration must move it
        // to the handle id checked below.
        es("PUT", "/gateway_migtest_passmandata/_doc/mailpw?refresh=true", "{\"id\":\"mailpw\",\"pw\":\"x\"}");
        try {
            out = run("apigateway", "-srcDir", old.toString());

            assertEquals(0, exit, out);
            assertTrue(out.contains("Execution result of the handler: isMigrationHandler - PASSED"), out);
            assertTrue(out.contains("Execution result of the handler: apiGatewayAssetsMigrationHandler - PASSED"), out);
            assertTrue(out.contains("Skipped handler: migrateApisHandler"), out);
            assertTrue(out.contains("Execution result of the handler: uiConfPropHandler - PASSED"), out);
            // The entry must be gone from its old id and present under
            // gateway.destination.email.handle.
            assertTrue(es("GET", "/gateway_migtest_passmandata/_doc/mailpw", null).contains("\"found\":false"), out);
            assertTrue(es("GET", "/gateway_migtest_passmandata/_doc/gateway.destination.email.handle", null).contains("\"found\":true"), out);
            assertTrue(es("GET", "/gateway_migtest_configurations/_doc/custom9", null).contains("{\"a.b\":\"1\"}"), out);
            assertTrue(Files.isRegularFile(work.resolve("common/lib/migrate/apigateway-passman.jar")), out);
            assertTrue(Files.isRegularFile(home.resolve("instances/default/config/JWT/jwt.cnf")), out);
            assertTrue(Files.isRegularFile(pkg.resolve("config/resources/security/saml_groups_mapping.xml")), out);
            // The old store's setting is merged into the new settings file rather than replacing
            // the test's own cluster name.
            assertTrue(Files.readString(work.resolve("EventDataStore/config/elasticsearch.yml")).contains("old.setting: kept"), out);
            Properties ui = new Properties();
            try (InputStream in = Files.newInputStream(profile.resolve("config/uiconfiguration.properties"))) {
                ui.load(in);
            }
            assertEquals("en", ui.getProperty("apigw.user.lang.default"), out);
            assertTrue(Files.isRegularFile(profile.resolve("config/keystore/old.jks")), out);
            assertTrue(Files.isRegularFile(profile.resolve("config/passman/passman.cnf")), out);
            assertTrue(Files.isRegularFile(profile.resolve("dashboard/config/dashboard.yml")), out);
            for (String folder : FOLDERS) {
                assertTrue(Files.isRegularFile(profile.resolve(folder + "/sub/nested.txt")), folder + "\n" + out);
            }
            // The old timeout of 42 ends up in the misc configuration document as gateway_timeout.
            assertTrue(es("GET", "/gateway_migtest_configurations/_doc/misc", null).contains("\"gateway_timeout\":\"42\""), out);
        } finally {
            // Removes the marker again so that later tests start without a migrated store.
            es("DELETE", "/gateway_migtest_internalsettings/_doc/migrationstatus?refresh=true", null);
        }
    }

    /** The profile's folders that the migration copies as they are (keystores, password store, dashboard). */
    private static final List<String> FOLDERS = List.of("config/keystore", "config/passman", "dashboard/config");

    /**
     * A complete settings file; tests derive the old and new versions from it by replacing or
     * removing single lines.
     */
    private static final String UI_SETTINGS = "apigw.kibana.autostart=true\napigw.auth.priority=form\napigw.auth.form.enabled=true\n"
            + "apigw.auth.form.redirect=/\napigw.user.lang.default=en\napigw.search.minimum.num.chars=3\napigw.num.results.search=20\n"
            + "apigw.num.results.pagination=10\n";

    /**
     * Creates missing parent directories first, so callers can write deep paths in one step;
     * returns the written file's path.
     */
    private static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /** Reindexes the core indices of the old data store's tenant, a 10.15 one holding the API api1. */
    private static String reindexFromOldDataStore() throws IOException, InterruptedException {
        // Marks the source tenant as version 10.15 before copying its core indices.
        es(OLD_DATA_STORE, "PUT", "/gateway_migsrc_internalsettings/_doc/apiGatewayVersion?refresh=true", "{\"apiGWSystemVersion\":\"10.15.0.0\"}");
        es(OLD_DATA_STORE, "PUT", "/gateway_migsrc_apis/_doc/api1?refresh=true", "{\"id\":\"api1\",\"apiName\":\"petstore\"}");
        return run("reindex", "-indicesType", "core", "-sourceESHostUrl", OLD_DATA_STORE);
    }

    /** Runs MigrationCore with the package's bin/migrate first on the class path and the installation given by system properties. */
    private static String run(String... args) throws IOException, InterruptedException {
        // The package's bin/migrate goes before the test class path, so classes found there are
        // loaded first.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", pkg.resolve("bin/migrate") + System.getProperty("path.separator") + System.getProperty("java.class.path"),
                "-Dwatt.migration.server.homeDir=" + home, "-Dwatt.migration.server.pkgDir=" + pkg,
                "-DsrcTenantName=migsrc", "-DreindexStatusCheckSleepInterval=100", MigrationCore.class.getName()));
        command.addAll(Arrays.asList(args));
        Path log = work.resolve("out.txt");
        Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Waits at most three minutes for the tool to end.
        boolean ended = process.waitFor(3, TimeUnit.MINUTES);
        // Ends the process if it is still running and waits for it, so exitValue below cannot
        // throw for a running process.
        process.destroyForcibly().waitFor();
        // The output is read before the assertion, so a failure message shows what the tool
        // printed up to then.
        String out = new String(Files.readAllBytes(log));
        assertTrue(ended, "the tool did not end: " + out);
        // Kept in a static field because run only returns the output; each call overwrites the
        // last status.
        exit = process.exitValue();
        return out;
    }

    /**
     * Sends the request to the new installation's data store.
     */
    private static String es(String method, String path, String json) throws IOException, InterruptedException {
        return es(dataStore, method, path, json);
    }

    /** The answer of a data store, null when it does not answer. */
    private static String es(String store, String method, String path, String json) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(store + path)).header("Content-Type", "application/json");
        // The method is given as a string, so DELETE and PUT with or without a body share one
        // path; a null json sends no body.
        request.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        try {
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (ConnectException e) {
            // Only a refused connection gives null; any HTTP answer, including an error status,
            // returns its body.
            return null;
        }
    }
}
