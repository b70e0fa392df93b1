/*
 * Backs up an API Gateway instance for an upgrade through the inherited run(args) flow, using a
 * preset hidden template plus an extra archive of the whole IntegrationServer directory.
 * createBackupZip copies IntegrationServer into a temporary folder inside the backup directory and
 * zips that copy as isbkp.zip. It then deletes the copy and zips the backup directory into the
 * final archive. The per-file and parameter hooks do nothing, so no keystore handling or template
 * default applies. main reports a RuntimeException with exit status 1, and other exceptions with a
 * normal return.
 */
package com.zallador.apigateway.utility.command.backup.instance;

import com.zallador.apigateway.utility.command.CommandLineTasksUtility;
import com.zallador.apigateway.utility.command.CommandLineUtilityConstants;
import com.zallador.apigateway.utility.command.parameters.ParameterRequisite;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * This class represents the command line utility to backup an API Gateway instance for purpose of
 * upgrade. Backup can be used to restore an instance on another machine or directory.
 */
public final class BackupApiGatewayForUpgrade extends BackupApiGatewayInstance {

	private BackupApiGatewayForUpgrade() {
		super(CommandLineUtilityConstants.CMD_BKP_APIGW_UPGRD,
				CommandLineUtilityConstants.CMD_BKP_APIGW_UPGRD_DESC,
				CommandLineUtilityConstants.CMD_BKP_APIGW_UPGRD_LOG_FILE);

		// Update some of the Parameter Requisite
		backupFileNameParameter.setParameterRequisite(ParameterRequisite.OPTIONAL);
		backupFileNameParameter.setDefaultParameterValue("apigw_upgrade_backup");
		backupFileNameParameter.setParameterValue("apigw_upgrade_backup");
		// The template is optional and hidden, and its value is preset here, so the command runs
		// without a template argument.
		backupTemplateParameter.setParameterRequisite(ParameterRequisite.OPTIONAL);
		backupTemplateParameter.setParameterHidden(true);
		backupTemplateParameter.setParameterValue("conf/upgrade-backup-template.txt");
		packagesTemplateParameter.setParameterHidden(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void createBackupZip(final File backupDestDir, final String backupFilePathName) {
		final File dirToZip = new File(backupDestDir, backupFilePathName);
		final File isbkpZip = new File(dirToZip, CommandLineUtilityConstants.IS_BKP_ZIP);
		final Path currentDirPath = Paths.get(CURRENT_DIR).toAbsolutePath();
		// Six levels above the current directory is the IntegrationServer folder, one level below
		// the installation root that the disaster-recovery command reaches with seven.
		final File integrationServerDir = CommandLineTasksUtility.navigateNLevelsUp(currentDirPath, 6).toFile();
		final File tempISCopyDir = new File(dirToZip, CommandLineUtilityConstants.TEMP_IS_DIR);
		LOGGER.info("Creating backup of the contents of " + integrationServerDir.getAbsolutePath() + " as " + isbkpZip.getName());
		LOGGER.debug("Temporary directory to copy IntegrationServer folder: " + tempISCopyDir.getAbsolutePath());
		CommandLineTasksUtility.copyDirectory(integrationServerDir, tempISCopyDir, true);
		LOGGER.debug("Temp Copy done, Creating ZIP file");
		CommandLineTasksUtility.createZipFile(tempISCopyDir, isbkpZip);
		LOGGER.debug("ZIP file created successfully " + isbkpZip.getAbsolutePath());
		// The temporary copy must be gone before the outer zip is made; otherwise the final
		// archive would hold the IntegrationServer files twice, once loose and once inside
		// isbkp.zip.
		CommandLineTasksUtility.deleteDirectory(tempISCopyDir);
		LOGGER.debug("Temp Copy deleted successfully.");
		// For example, backupDestDir /bkp and name apigw_upgrade_backup give
		// /bkp/apigw_upgrade_backup/isbkp.zip inside /bkp/apigw_upgrade_backup.zip.
		final File backupZip = new File(backupDestDir, backupFilePathName + CommandLineUtilityConstants.EXTN_ZIP);
		LOGGER.info("Creating backup " + backupZip.getName());
		CommandLineTasksUtility.createZipFile(dirToZip, backupZip);
		LOGGER.info("Backup creation successful. Backup file created in the provided backup destination directory "
				+ backupDestDir.getAbsolutePath());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void processSingleFileEntry(final String relativePathToFile, final File backupFilePath) {
		// Do nothing.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void configureParameterValues() {
		// Do nothing.
	}

	/**
	 * Main method for the backup handler implementation.
	 *
	 * @param args Command Line Arguments
	 */
	public static void main(final String[] args) {
		int exitStatus = 0;
		try {
			final BackupApiGatewayForUpgrade backupApiGw = new BackupApiGatewayForUpgrade();
			backupApiGw.run(args);
		} catch (final RuntimeException e) {
			LOGGER.error("Command execution terminated." + (e.getMessage() != null ? " " + e.getMessage() : ""));
			LOGGER.debug("Command execution terminated.", e);
			exitStatus = 1;
		} catch (final Exception e) {
			final String errorMsg = e.getMessage();
			if (errorMsg != null && !errorMsg.isEmpty()) {
				LOGGER.error(errorMsg);
			}
			LOGGER.debug("Error occurred during command execution.", e);
		} finally {
			LOGGER.removeAllAppenders();
		}
		// Exit code 1 follows only a RuntimeException; other exceptions end with a normal return
		// once the appenders are removed.
		if (exitStatus != 0) {
			System.exit(exitStatus);
		}
	}
}
