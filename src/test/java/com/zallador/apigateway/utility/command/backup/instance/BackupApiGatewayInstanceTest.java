/*
 * Tests the backup tools by running their main in a child JVM inside a ToolInstallation under a
 * temporary folder. The first disaster recovery test uses a running gateway and data store. It
 * takes the tenant id from the gateway's beans, snapshots the tenant's indices, and checks that
 * the zip holds the package config, the keystore named in the HTTPS properties file and the
 * instance metadata; its finally block removes the snapshot repository. The other tests pass
 * -skipDataBackup or stop early, and check the upgrade zip contents and version metadata, an HTTPS
 * file without a keystore entry, and the error for a missing destination.
 */
package com.zallador.apigateway.utility.command.backup.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.utility.ToolInstallation;
import com.zallador.pg.init.BeanConfigUtil;

class BackupApiGatewayInstanceTest {

    @TempDir
    Path dir;

    @Test
    void disasterRecoveryMainZipsTheTemplateFilesWithTheKeystoreAndBacksUpTheGatewayAssets() throws Exception {
        // Runs before the bean lookup below, which reads the tenant id from the gateway's beans.
        GatewayStart.behindLicenceCheck();
        String tenant = ((TenantInfoProvider) BeanConfigUtil.getInstance().getBean(TenantInfoProvider.BEAN_NAME)).getTenantId();
        ToolInstallation install = new ToolInstallation(dir.resolve("install"), tenant);
        // Started before the try block, so dropSnapshots only runs once startDataStore has set the
        // repository folder it uses.
        install.startDataStore();
        try {
            // The keystore sits under common/conf and the HTTPS properties file names it through
            // keystoreFile; the zip must then hold it as dr1/common/conf/ks.jks.
            Path keystore = Files.createDirectories(install.root.resolve("common/conf")).resolve("ks.jks");
            Files.writeString(keystore, "keystore");
            Path https = Files.createDirectories(install.root.resolve("profiles/IS_default/configuration"))
                    .resolve("com.zallador.catalina.connector.https.pid-apigateway.properties");
            Files.writeString(https, "keystoreFile=" + keystore + "\n");
            Path dest = Files.createDirectories(dir.resolve("backups"));

            // Without -skipDataBackup the tool also snapshots the tenant's indices as dr1.
            String out = install.run(BackupApiGatewayForDisasterRecovery.class, "-backupDestinationDirectory", dest.toString(),
                    "-backupFileName", "dr1");
            assertTrue(out.contains("API Gateway backup command has executed successfully."), out);
            // Asks the data store directly for snapshot dr1 in the tenant's repository; it must
            // show state SUCCESS and include the tenant's approver index.
            String snapshot = install.send("GET", "/_snapshot/" + tenant + "/dr1", null);
            assertTrue(snapshot.contains("\"state\":\"SUCCESS\"") && snapshot.contains("gateway_" + tenant + "_approver"), out + snapshot);
            // The repository files must also be found under the destination, in a folder named
            // after the tenant.
            assertTrue(Files.isDirectory(dest.resolve(tenant + "/indices")), out);
            try (ZipFile zip = new ZipFile(dest.resolve("dr1.zip").toFile())) {
                assertNotNull(zip.getEntry("dr1/IntegrationServer/instances/default/packages/WmAPIGateway/config/resources/elasticsearch/config.properties"), out);
                assertNotNull(zip.getEntry("dr1/common/conf/ks.jks"), out);
                // The metadata records instance name default, the instance folder that
                // ToolInstallation lays out.
                assertEquals("apigateway-instance-name=default\n", new String(zip.getInputStream(zip.getEntry("dr1/metadata.txt")).readAllBytes()));
            }
        } finally {
            // Removes the tenant's snapshot repository and its folder even when an assertion above
            // fails.
            install.dropSnapshots();
        }
    }

    @Test
    void upgradeMainZipsTheIntegrationServerFolderAndTheTemplateFilesAndRecordsTheGatewayVersion() throws Exception {
        // No data store is started here, and -skipDataBackup below means the run only has to zip
        // files.
        ToolInstallation install = new ToolInstallation(dir.resolve("install"), "backuptestup");
        Files.writeString(Files.createDirectories(install.root.resolve("profiles/IS_default/apigateway/config")).resolve("uiconfiguration.properties"),
                "apigw.kibana.autostart = true\n");
        Path dest = Files.createDirectories(dir.resolve("backups"));
        String out = install.run(BackupApiGatewayForUpgrade.class, "-backupDestinationDirectory", dest.toString(), "-skipDataBackup");
        try (ZipFile zip = new ZipFile(dest.resolve("apigw_upgrade_backup.zip").toFile())) {
            assertNotNull(zip.getEntry("isbkp.zip"), out);
            assertNotNull(zip.getEntry("profiles/IS_default/apigateway/config/uiconfiguration.properties"), out);
            String metadata = new String(zip.getInputStream(zip.getEntry("metadata.txt")).readAllBytes());
            // The expected version comes from the tool's own helper reading the copied package
            // folder, so the test follows whatever manifest the package holds.
            assertTrue(metadata.contains("apigateway-version=" + BackupApiGatewayInstance.getAPIGatewayVersion(install.packageDir.toFile())), metadata);
        }
    }

    @Test
    void disasterRecoveryMainBacksUpAnHttpsPropertiesFileWithoutKeystore() throws Exception {
        ToolInstallation install = new ToolInstallation(dir.resolve("install"), "backuptestdr");
        // This HTTPS file has only a port and no keystoreFile entry, yet the backup must still
        // succeed.
        Files.writeString(Files.createDirectories(install.root.resolve("profiles/IS_default/configuration"))
                .resolve("com.zallador.catalina.connector.https.pid-apigateway.properties"), "port=5543\n");
        Path dest = Files.createDirectories(dir.resolve("backups"));
        String out = install.run(BackupApiGatewayForDisasterRecovery.class, "-backupDestinationDirectory", dest.toString(),
                "-backupFileName", "dr2", "-skipDataBackup");
        assertTrue(out.contains("API Gateway backup command has executed successfully.") && Files.exists(dest.resolve("dr2.zip")), out);
    }

    @Test
    void disasterRecoveryMainRejectsADestinationThatDoesNotExist() throws Exception {
        ToolInstallation install = new ToolInstallation(dir.resolve("install"), "backuptestdr");
        // The destination path is missing; the tool must report it and must not create the folder,
        // as the last assertion checks.
        String out = install.run(BackupApiGatewayForDisasterRecovery.class, "-backupDestinationDirectory", dir.resolve("missing").toString());
        assertTrue(out.contains("provided for the parameter -backupDestinationDirectory does not exist"), out);
        assertFalse(Files.exists(dir.resolve("missing")));
    }
}
