/*
 * Tests the restore tool in a child JVM against a started data store. The main test indexes one
 * document, snapshots that index as rb1 in a tenant repository, then adds a second document, so a
 * correct restore leaves a count of 1. It builds the backup layout the tool reads: the repository
 * copied under the destination folder, and rb1.zip holding a package file and metadata. A
 * restart.sh that touches a marker file shows whether the restart step ran. Other tests check exit
 * status 1 for a missing zip and the message for a name with spaces.
 */
package com.zallador.apigateway.utility.command.restore.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zallador.apigateway.utility.ToolInstallation;
import com.zallador.apigateway.utility.command.CommandLineTasksUtility;

class RestoreApiGatewayInstanceTest {

    @TempDir
    Path dir;

    @Test
    void mainRestoresTheTenantSnapshotsAndTheFilesThenRestartsTheGateway() throws Exception {
        ToolInstallation install = new ToolInstallation(dir.resolve("install"), "restoretestrs");
        Path repo = install.startDataStore();
        try {
            install.send("PUT", "/gateway_restoretestrs_apis/_doc/1?refresh=true", "{\"apiName\":\"one\"}");
            // An fs repository with a relative location, so its files land in restoretestrs under
            // the path.repo folder set by startDataStore.
            install.send("PUT", "/_snapshot/restoretestrs", "{\"type\":\"fs\",\"settings\":{\"location\":\"restoretestrs\"}}");
            // wait_for_completion makes the snapshot finish before the request returns, so the
            // next write is not in it.
            install.send("PUT", "/_snapshot/restoretestrs/rb1?wait_for_completion=true", "{\"indices\":\"gateway_restoretestrs_apis\"}");
            // Written after the snapshot, so the restore must remove it.
            install.send("PUT", "/gateway_restoretestrs_apis/_doc/2?refresh=true", "{\"apiName\":\"two\"}");
            Path dest = Files.createDirectories(dir.resolve("backups"));
            // Copies the repository files next to the zip, in a folder named after the tenant.
            CommandLineTasksUtility.copyDirectory(repo.resolve("restoretestrs").toFile(), dest.resolve("restoretestrs").toFile(), true);
            Path files = Files.createDirectories(dest.resolve("rb1/IntegrationServer/instances/default/packages/WmAPIGateway"));
            Files.writeString(files.resolve("restored.txt"), "restored");
            Files.writeString(dest.resolve("rb1/metadata.txt"), "apigateway-instance-name=default\n");
            // Zips the rb1 folder, with its package file and metadata, into rb1.zip in the same
            // destination folder.
            CommandLineTasksUtility.createZipFile(dest.toFile(), "rb1", dest.resolve("rb1.zip").toFile());
            Path restart = Files.createDirectories(install.root.resolve("profiles/IS_default/bin")).resolve("restart.sh");
            // The script only touches a marker file, so the test can see that the restart step
            // ran.
            Files.writeString(restart, "#!/bin/sh\ntouch '" + dir.resolve("restarted") + "'\n");
            restart.toFile().setExecutable(true);

            String out = install.run(RestoreApiGatewayInstance.class, "-backupFileName", "rb1", "-backupDestinationDirectory", dest.toString());
            assertTrue(out.contains("API Gateway restore command has executed successfully."), out);
            assertEquals("restored", Files.readString(install.packageDir.resolve("restored.txt")));
            // The tool also writes logs/restore-tenant.log under its working folder, cli/bin.
            assertTrue(Files.readString(install.binDir.resolve("logs/restore-tenant.log")).contains("restore command has executed successfully"), out);
            assertTrue(install.send("GET", "/gateway_restoretestrs_apis/_count", null).contains("\"count\":1"), out);
            // Polls up to 50 times at 100 ms, about 5 seconds, since the marker may appear after
            // the output has been read.
            for (int i = 0; i < 50 && !Files.exists(dir.resolve("restarted")); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.exists(dir.resolve("restarted")), out);
        } finally {
            // Deletes the tenant's indices and its snapshot repository.
            install.dropDataStoreTenant();
        }
    }

    @Test
    void mainEndsWithExitStatus1WhenTheBackupZipIsMissing() throws Exception {
        // -skipDataRestore means no data store is needed; rb1.zip is absent from dir.
        String out = new ToolInstallation(dir.resolve("install"), "restoretestrs").run(RestoreApiGatewayInstance.class, "-backupFileName", "rb1",
                "-backupDestinationDirectory", dir.toString(), "-skipDataRestore");
        assertTrue(out.contains("The backup zip file does not exist") && out.endsWith("exit=1"), out);
    }

    @Test
    void mainRejectsABackupNameWithSpaces() throws Exception {
        // "rb 1" is passed as one argument with a space inside.
        String out = new ToolInstallation(dir.resolve("install"), "restoretestrs").run(RestoreApiGatewayInstance.class, "-backupFileName", "rb 1", "-backupDestinationDirectory", dir.toString());
        assertTrue(out.contains("The backup file name MUST NOT contain spaces."), out);
    }
}
