package com.zallador.apigateway.utility.command.restore.processor;

import com.zallador.apigateway.utility.command.CommandLineTasksUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * Before the backed-up elasticsearch.yml is restored, adds to it the top-level "searchguard."
 * settings from the backup that the installed file lacks.
 */
public class ElasticSearchConfigurationFileRestoreProcessor implements IFileRestoreProcessor {

    private static final Logger LOGGER = LogManager
            .getLogger(ElasticSearchConfigurationFileRestoreProcessor.class);
    /**
     * This is read once when the class loads, so later log level changes do not affect these debug
     * checks.
     */
    private static final boolean IS_DEBUG = LOGGER.isDebugEnabled();

    @Override
    public void processFile(File sagInstallDir, File extractedBackupDir, Set<String> filesToSkip) {

        if (IS_DEBUG) {
            LOGGER.debug(
                "Starting the processing of elasticsearch.yml file to copy the search guard configurations....");
        }

        // Get the installed and backed up elasticsearch.yml config locations
        File installedESYmlConfigFile =
                new File(sagInstallDir, CommandLineTasksUtility.getESConfLocation());
        // The same relative path is resolved under both roots.
        File backupESYmlConfigFile =
                new File(extractedBackupDir, CommandLineTasksUtility.getESConfLocation());
        // If the backed up ES yml file doesn't exist, there is nothing to process.
        if (!backupESYmlConfigFile.exists()) {

            if (IS_DEBUG) {
                LOGGER.debug(
                    "elasticsearch.yml file is not available in the backup. Hence it will not be processed.");
            }

            return;
        }

        // Parse the YML files and copy the searchguard properties present in the backup
        try (final FileInputStream installedFis =
                new FileInputStream(installedESYmlConfigFile);
                final FileInputStream backupFis =
                        new FileInputStream(backupESYmlConfigFile);) {
            // Parse the input files
            Map<String, Object> installedEsConfig =
                    parseYamlFile(installedESYmlConfigFile, installedFis);
            // If the installed file is missing, the stream opens fail with an IOException, which
            // is only logged, and the backup file is left unchanged.
            Map<String, Object> backupEsConfig = parseYamlFile(backupESYmlConfigFile, backupFis);

            copySearchGuardProperties(installedEsConfig, backupEsConfig);

            // Write the map
            try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(backupESYmlConfigFile), StandardCharsets.UTF_8)) {

                // Write the merged contents to the backed up yml file
                Yaml yaml = new Yaml();
                // The merged installed configuration overwrites the backup file. It is not written
                // back to the install location.
                yaml.dump(installedEsConfig, writer);
            }

        } catch (IOException e) {
            LOGGER.error("Error occurred while parsing the elasticsearch.yaml file", e);
        }
    }

    /**
     * Copies the search guard properties from the backup that are missing in the installed config
     */
    private void copySearchGuardProperties(Map<String, Object> installedEsConfig,
            Map<String, Object> backupEsConfig) {

        // Only top-level keys are checked. A nested "searchguard:" block has the key "searchguard"
        // without the dot, so it is not copied.
        for (Map.Entry<String, Object> entry : backupEsConfig.entrySet()) {

            String configKey = entry.getKey();

            // Installed values take precedence, and only keys missing from the installed file are
            // added.
            if (configKey.startsWith("searchguard.")
                    && !installedEsConfig.containsKey(configKey)) {
                installedEsConfig.put(configKey, entry.getValue());
            }
        }
    }

    private Map<String, Object> parseYamlFile(File yamlConfigFile, FileInputStream fileInputStream) {
        // Read the yml contents
        Yaml esYaml = new Yaml();

        // An empty document, or one holding only comments, loads as null and has no properties. A
        // list loads as a List and fails the Map check below.
        Object installedContents = esYaml.load(fileInputStream);
        if (installedContents == null) {
            return new HashMap<>();
        }
        if (!(installedContents instanceof Map)) {

            LOGGER.error(
                "Cannot read the elasticsearch.yml file contents from the installed location "
                        + yamlConfigFile.getAbsolutePath());
            // This is unchecked, so it is not caught by the IOException handler in processFile and
            // propagates to the caller.
            throw new RuntimeException();
        }

        return ((Map<String, Object>) installedContents);
    }

}
