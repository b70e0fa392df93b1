/*
 * Tests the data store utility's command line in a child JVM; each call gives an action and an
 * object, such as configure manageRepo or create backup, followed by options. The main test takes
 * one tenant through repository creation from a properties file, listing, a synchronous backup of
 * its log index, status, a restore that drops a later document, and two deletes, checking the exit
 * code that ends each command. Other tests check that a value containing = keeps it, that fs_path
 * rewrites path.repo in elasticsearch.yml, that a misspelled option is rejected, and that run
 * archive is accepted.
 */
package com.zallador.apigateway.utility.initializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zallador.apigateway.utility.ToolInstallation;

class APIGatewayUtilityStartupTest {

    @TempDir
    Path dir;

    @Test
    void mainBacksUpRestoresAndDeletesTheTenantLogInARepositoryConfiguredFromAFile() throws Exception {
        ToolInstallation install = new ToolInstallation(dir.resolve("install"), "utilitytestutil");
        Path repo = install.startDataStore();
        try {
            install.send("PUT", "/gateway_utilitytestutil_log/_doc/1?refresh=true", "{\"message\":\"one\"}");
            // One repository setting per line; location is relative, so the files land under the
            // path.repo folder, which the test reads as repo/utilitytestutil.
            Path repoFile = Files.writeString(dir.resolve("repo.properties"), "type=fs\nlocation=utilitytestutil\ncompress=true\n");
            String out = run(install, "configure", "manageRepo", "-tenant", "utilitytestutil", "-file", repoFile.toString());
            assertTrue(out.contains("Repository created successfully") && out.endsWith("exit=0"), out);
            out = run(install, "list", "manageRepo");
            // The repository name, which is the tenant, must appear on a line of its own.
            assertTrue(out.contains("\nutilitytestutil\n"), out);

            // -sync true waits for the snapshot, so the repository's indices folder exists
            // straight after.
            out = run(install, "create", "backup", "-name", "b1", "-tenant", "utilitytestutil", "-include", "log", "-sync", "true");
            assertTrue(out.contains("Backup process completed for b1") && out.endsWith("exit=0"), out);
            assertTrue(Files.isDirectory(repo.resolve("utilitytestutil/indices")), out);
            out = run(install, "status", "backup", "-name", "b1", "-tenant", "utilitytestutil");
            // Here the status command ends with exit 10, not 0.
            assertTrue(out.contains("The status of the b1 is SUCCESS") && out.endsWith("exit=10"), out);

            // Added after the backup, so restoring b1 must bring the count back to 1.
            install.send("PUT", "/gateway_utilitytestutil_log/_doc/2?refresh=true", "{\"message\":\"two\"}");
            out = run(install, "restore", "backup", "-name", "b1", "-tenant", "utilitytestutil", "-include", "log", "-sync", "true");
            assertTrue(out.contains("Restore process completed successfully for b1") && out.endsWith("exit=0"), out);
            assertTrue(install.send("GET", "/gateway_utilitytestutil_log/_count", null).contains("\"count\":1"));

            out = run(install, "delete", "backup", "-name", "b1", "-tenant", "utilitytestutil");
            // The first delete ends with exit 12; the second finds no b1 and ends with 1.
            assertTrue(out.contains("b1 file deleted successfully") && out.endsWith("exit=12"), out);
            out = run(install, "delete", "backup", "-name", "b1", "-tenant", "utilitytestutil");
            assertTrue(out.contains("b1 file does not exist") && out.endsWith("exit=1"), out);
        } finally {
            install.dropDataStoreTenant();
        }
    }

    @Test
    void mainKeepsAnEqualsSignInARepositoryFileValue() throws Exception {
        ToolInstallation install = new ToolInstallation(dir.resolve("install"), "utilitytestutil");
        install.startDataStore();
        try {
            // The location value has an = after the first one, and that = must stay part of the
            // location.
            Path repoFile = Files.writeString(dir.resolve("repo.properties"), "type=fs\nlocation=utilitytestutil/a=b\n");
            String out = run(install, "configure", "manageRepo", "-tenant", "utilitytestutil", "-file", repoFile.toString());
            assertTrue(out.endsWith("exit=0"), out);
            assertTrue(install.send("GET", "/_snapshot/utilitytestutil", null).contains("\"location\":\"utilitytestutil/a=b\""));
        } finally {
            install.dropDataStoreTenant();
        }
    }

    @Test
    void mainWritesTheRepositoryPathIntoTheDataStoreConfiguration() throws Exception {
        ToolInstallation install = new ToolInstallation(dir.resolve("install"), "utilitytestutil");
        install.startDataStore();
        Path nfs = Files.createDirectories(dir.resolve("nfs"));
        // No tenant is needed for fs_path; the whole elasticsearch.yml is replaced by one
        // path.repo line, overwriting what startDataStore wrote.
        String out = run(install, "configure", "fs_path", "-path", nfs.toString());
        assertTrue(out.contains("Restart the Elasticsearch instance") && out.endsWith("exit=0"), out);
        assertEquals("path.repo: ['" + nfs + "']\n", Files.readString(install.root.resolve("InternalDataStore/config/elasticsearch.yml")));
    }

    @Test
    void mainRejectsAnUnknownOption() throws Exception {
        // -nme is a misspelled -name, and the whole command must be rejected.
        String out = run(new ToolInstallation(dir.resolve("install"), "utilitytestutil"), "create", "backup", "-nme", "b1");
        assertTrue(out.contains("Invalid command") && out.endsWith("exit=1"), out);
    }

    @Test
    void mainRunsTheArchiveCommand() throws Exception {
        String out = run(new ToolInstallation(dir.resolve("install"), "utilitytestutil"), "run", "archive");
        // Only checks that the archive run starts and is accepted; no data store is started here.
        assertTrue(out.contains("Archive Analytic process started") && !out.contains("Invalid command"), out);
    }

    private static String run(ToolInstallation install, String... args) throws Exception {
        return install.run(APIGatewayUtilityStartup.class, args);
    }
}
