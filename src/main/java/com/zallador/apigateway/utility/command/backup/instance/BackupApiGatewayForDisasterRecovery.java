/*
 * Backs up an API Gateway instance so it can be restored elsewhere, reusing the inherited
 * run(args) flow and supplying three hooks: the final zip step, a per-file hook and default
 * parameter values. For each backed-up file whose name matches the HTTPS connector properties
 * file, the factory returns a handler that also copies the keystore named in that file into the
 * backup directory, at its path relative to the installation root. Every other file gets no extra
 * work. main turns a RuntimeException into exit status 1, and any other exception into a logged
 * message with a normal return.
 */
package com.zallador.apigateway.utility.command.backup.instance;

import com.zallador.apigateway.utility.command.CommandLineTasksUtility;
import com.zallador.apigateway.utility.command.CommandLineUtilityConstants;
import com.zallador.apigateway.utility.command.backup.handler.FileBackupHandlerFactory;
import com.zallador.apigateway.utility.command.backup.handler.IFileBackupHandler;
import com.zallador.apigateway.utility.command.parameters.ParameterRequisite;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * This class represents the command line utility to backup an API Gateway instance. Backup can be
 * used to restore an instance on another machine or directory.
 */
public final class BackupApiGatewayForDisasterRecovery extends BackupApiGatewayInstance {

	private BackupApiGatewayForDisasterRecovery() {
		super(CommandLineUtilityConstants.CMD_BKP_APIGW,
				CommandLineUtilityConstants.CMD_BKP_APIGW_DESC,
				CommandLineUtilityConstants.CMD_BKP_APIGW_LOG_FILE);

		// Update some of the Parameter Requisite
		backupFileNameParameter.setParameterRequisite(ParameterRequisite.OPTIONAL);
		// Setting the value as well as the default means the name is present even when it is not
		// given on the command line.
		backupFileNameParameter.setDefaultParameterValue("apigw_disaster_recovery_backup");
		backupFileNameParameter.setParameterValue("apigw_disaster_recovery_backup");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void createBackupZip(final File backupDestDir, final String backupFilePathName) {
		// For example, name "apigw_disaster_recovery_backup" in /bkp gives
		// /bkp/apigw_disaster_recovery_backup.zip.
		final File backupZip = new File(backupDestDir, backupFilePathName + CommandLineUtilityConstants.EXTN_ZIP);
		LOGGER.info("Creating backup " + backupZip.getName());
		CommandLineTasksUtility.createZipFile(backupDestDir, backupFilePathName, backupZip);
		LOGGER.info("Backup creation successful. Backup file created in the provided backup destination directory "
				+ backupDestDir.getAbsolutePath());

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void processSingleFileEntry(final String relativePathToFile, final File backupFilePath) {
		final FileBackupHandlerFactory factory = FileBackupHandlerFactory.getInstance();
		final IFileBackupHandler handler = factory.getHandler(relativePathToFile);
		// Null means the factory has no handler for this file name; the factory maps only the
		// HTTPS properties file name to one.
		if (handler == null) {
			return;
		}
		final Path currentDirPath = Paths.get(CURRENT_DIR).toAbsolutePath();
		// The installation root is taken seven levels above the absolute current directory, and
		// the relative entry path is resolved against it.
		final File sagInstallDir = CommandLineTasksUtility.navigateNLevelsUp(currentDirPath, 7).toFile();
		final File fileToHandle = new File(sagInstallDir, relativePathToFile);
		handler.handleFileBackup(sagInstallDir, fileToHandle, backupFilePath);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void configureParameterValues() {
		// Falls back to the template's default only when no template was given.
		if (!backupTemplateParameter.isParameterConfigured()) {
			backupTemplateParameter.setParameterValue(backupTemplateParameter.getDefaultParameterValue());
		}
	}

	/**
	 * Main method for the backup handler implementation.
	 *
	 * @param args Command Line Arguments
	 */
	public static void main(final String[] args) {
		int exitStatus = 0;
		try {
			final BackupApiGatewayForDisasterRecovery backupApiGw = new BackupApiGatewayForDisasterRecovery();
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
		// System.exit runs only on failure, and only after the finally block has removed the
		// appenders.
		if (exitStatus != 0) {
			System.exit(exitStatus);
		}
	}
}
