/*
 * Keeps the sanity report as a UTF-8 JSON file named SanityReport.txt in the directory given by
 * the sanity_fs_path key of the migration configuration. Upload writes the current snapshot from
 * getSanityData to that file. Download reads it back and compares it with a fresh snapshot through
 * validateSanityReport. The availability and accessibility checks only test the file system: the
 * file must be a regular file and the configured path must be a directory. Every method resolves
 * the location again through getSanityFsPath rather than holding it in a field.
 */
package com.zallador.apigateway.is.migration.sanity;

import com.zallador.apigateway.is.migration.MigrationUtility;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.TaskLog;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class FSSanityManagement extends SanityManagement {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(FSSanityManagement.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final String FILE_NAME = "SanityReport.txt";
    private static final String SANITY_FS_PATH = "sanity_fs_path";

    @Override
    public boolean uploadSanityReport(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog taskLog) {
        JSONObject sanityData = getSanityData();
        boolean isReportUploaded = saveFile(sanityData, taskLog);
        taskLog.addLog("Sanity report upload status: " + isReportUploaded, LOG_RES);
        return isReportUploaded;
    }

    @Override
    public boolean downloadSanityReport(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog taskLog) {
        String sanityStr = MigrationUtility.getFileContent(Paths.get(getSanityFsPath(), FILE_NAME));
        // Content that is not a JSON object makes the JSONObject constructor throw, and the
        // exception is not caught in this method.
        JSONObject sourceSanityData = new JSONObject(sanityStr);
        JSONObject targetSanityData = getSanityData();

        boolean sanityValidationStatus = validateSanityReport(sourceSanityData, targetSanityData);
        if (!sanityValidationStatus) {
            taskLog.addLog("Source sanity data: " + sourceSanityData, LOG_RES);
            taskLog.addLog("Target sanity data: " + targetSanityData, LOG_RES);
        }

        return sanityValidationStatus;
    }

    @Override
    public boolean isSanityReportAvailable(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog taskLog) {
        File file = Paths.get(getSanityFsPath(), FILE_NAME).toFile();
        // isFile is false both when nothing exists at the path and when the path names a
        // directory.
        return file.isFile();
    }

    @Override
    public boolean isStorageLocationAccessible(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog taskLog) {
        File file = new File(getSanityFsPath());
        return file.isDirectory();
    }

    private boolean saveFile(JSONObject content, TaskLog taskLog) {
        String fileContent = content.toString();
        try {
            // With no open options, Files.write creates the file or truncates an existing one, so
            // each upload replaces the previous report. A missing parent directory raises an
            // IOException, which is logged below and turns into false.
            Files.write(Paths.get(getSanityFsPath(), FILE_NAME), fileContent.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            taskLog.addLog("Unable to write to audit log " + e.getMessage(), LOG_RES);
        }

        return false;
    }

    /**
     * The result is used as the parent directory of FILE_NAME: both "/data/sanity/" and
     * "/data/sanity" give "/data/sanity/SanityReport.txt".
     * getString throws if the key is absent, and a blank value yields "".
     */
    private static String getSanityFsPath() {
        JSONObject jsonObject = MigrationUtility.getMigrationConfiguration();
        String filePath = jsonObject.getString(SANITY_FS_PATH);
        if (StringUtils.isNotBlank(filePath)) {
            return filePath;
        }
        return "";
    }
}
