/*
 * Tests the IS package backup tool by writing a package list into the template file under
 * cli/bin/conf and running the tool in a child JVM. For each listed package it expects a zip named
 * after the package in the backups folder, whose file entries match the package's files. A package
 * that does not exist must stop the run with exit status 1 before any zip is written.
 */
package com.zallador.apigateway.utility.command.backup.packages;

import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zallador.apigateway.utility.ToolInstallation;

class BackupISPackagesTest {

    @TempDir
    Path dir;

    @Test
    void mainZipsEachPackageOfTheTemplate() throws Exception {
        Path packages = dir.resolve("install/IntegrationServer/instances/default/packages");
        // Adds a second package holding one empty file; WmAPIGateway itself is copied in by
        // ToolInstallation.
        Files.createDirectories(packages.resolve("Custom/ns")).resolve("node.ndf").toFile().createNewFile();
        String out = run("WmAPIGateway\nCustom\n");
        for (String name : List.of("WmAPIGateway", "Custom")) {
            try (ZipFile zip = new ZipFile(dir.resolve("backups/" + name + ".zip").toFile()); Stream<Path> files = Files.walk(packages.resolve(name))) {
                // Compares sets of paths relative to the packages folder, so each entry starts
                // with the package name, for example Custom/ns/node.ndf.
                assertEquals(files.filter(Files::isRegularFile).map(f -> packages.relativize(f).toString()).collect(toSet()),
                        zip.stream().filter(e -> !e.isDirectory()).map(ZipEntry::getName).collect(toSet()), out);
            }
        }
    }

    @Test
    void mainStopsAtAPackageThatDoesNotExist() throws Exception {
        String out = run("NoSuchPackage\n");
        assertTrue(out.contains("The package 'NoSuchPackage' does not exist"), out);
        // The backups folder stays empty, with not even a partial zip.
        assertEquals(0, dir.resolve("backups").toFile().list().length, out);
        assertTrue(out.endsWith("exit=1"), out);
    }

    private String run(String template) throws Exception {
        ToolInstallation install = new ToolInstallation(dir.resolve("install"), "pkgbackuptestpk");
        // Overwrites the template under cli/bin/conf with the given package names, one per line.
        Path templateFile = Files.writeString(install.binDir.resolve("conf/tenant-backup-packages.txt"), template);
        Path dest = Files.createDirectories(dir.resolve("backups"));
        return install.run(BackupISPackages.class, "-packagesTemplate", templateFile.toString(), "-backupDestinationDirectory", dest.toString());
    }
}
