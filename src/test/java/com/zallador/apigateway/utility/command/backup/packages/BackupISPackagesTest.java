package com.zallador.apigateway.utility.command.backup.packages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zallador.apigateway.utility.ToolInstallation;

class BackupISPackagesTest {

    @TempDir
    Path dir;

    @Test
    void mainZipsEachPackageOfTheTemplate() throws Exception {
        String out = run("WmAPIGateway\n");
        try (ZipFile zip = new ZipFile(dir.resolve("backups/WmAPIGateway.zip").toFile())) {
            assertNotNull(zip.getEntry("WmAPIGateway/manifest.v3"), out);
        }
    }

    @Test
    void mainStopsAtAPackageThatDoesNotExist() throws Exception {
        String out = run("NoSuchPackage\n");
        assertTrue(out.contains("The package 'NoSuchPackage' does not exist"), out);
        assertEquals(0, dir.resolve("backups").toFile().list().length, out);
    }

    private String run(String template) throws Exception {
        ToolInstallation install = new ToolInstallation(dir.resolve("install"), "h2pk");
        Path templateFile = Files.writeString(install.binDir.resolve("conf/tenant-backup-packages.txt"), template);
        Path dest = Files.createDirectories(dir.resolve("backups"));
        return install.run(BackupISPackages.class, "-packagesTemplate", templateFile.toString(), "-backupDestinationDirectory", dest.toString());
    }
}
