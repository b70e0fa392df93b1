package com.zallador.apigateway.utility.command.restore.instance;

import com.zallador.apigateway.utility.command.CommandLineExecutor;
import com.zallador.apigateway.utility.command.CommandLineTasksUtility;
import com.zallador.apigateway.utility.command.exception.InvalidParameterException;
import com.zallador.apigateway.utility.command.exception.InvalidParameterValueException;
import com.zallador.apigateway.utility.command.exception.ParameterValueNotProvidedException;
import com.zallador.apigateway.utility.command.exception.ParametersMissingException;
import com.zallador.apigateway.utility.command.parameters.CommandLineParameter;
import com.zallador.apigateway.utility.command.parameters.CommandLineParameterParser;
import com.zallador.apigateway.utility.command.parameters.CommandLineUsagePrinter;
import com.zallador.apigateway.utility.command.parameters.ParameterRequisite;
import com.zallador.apigateway.utility.command.parameters.validator.DefaultParameterExistenceValidator;
import com.zallador.apigateway.utility.command.parameters.validator.FilePathExistenceValidator;
import com.zallador.apigateway.utility.command.restore.processor.FileRestoreProcessorFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * The command which restores an API Gateway instance from a backup. It restores
 * the files from the backup and restarts the instance after restoring.
 *
 */
public final class RestoreApiGatewayInstance {

	private static final Logger LOGGER = Logger.getLogger(RestoreApiGatewayInstance.class);
	/**
	 * CURR_DIR anchors the log configuration, the tenant lookup and every path derived in
	 * restoreApiGatewayInstance.
	 */
	private static final String CURRENT_DIR = System.getenv("CURR_DIR");

	private List<CommandLineParameter> parameters;
	private CommandLineParameter backupFileNameParameter;
	private CommandLineParameter backupDestDirParameter;
	private CommandLineParameter filesToSkipParameter;
	private CommandLineParameter tenantNameParameter;
	private CommandLineParameter skipDataRestoreParameter;
	private CommandLineParameter helpParameter;

	private static void initializeLogger() {
		// This is set before configure so that a ${logfilename} reference in the XML resolves to
		// it. The path is relative to the working directory.
		System.setProperty("logfilename", "logs/restore-tenant.log");
		// When CURR_DIR is unset, the null parent is ignored and conf/log4j.xml resolves against
		// the working directory.
		File log4jConfigFile = new File(CURRENT_DIR, "conf/log4j.xml");
		DOMConfigurator.configure(log4jConfigFile.getAbsolutePath());
	}

	private RestoreApiGatewayInstance() {
		initializeLogger();
		initializeCommandLineParameters();
	}

	private void initializeCommandLineParameters() {
		// mandatory parameters
		backupFileNameParameter = new CommandLineParameter("-backupFileName",
				"Specify a name for creating the backup file. The name need not contain any file extensions and it MUST NOT contain any spaces.",
				ParameterRequisite.MANDATORY, "<backup_file_name_without_spaces>", null,
				parameter -> {
					// Only the plain space character is rejected. A null value is not rejected
					// here.
					if ((parameter.getParameterValue() != null) && parameter.getParameterValue().contains(" ")) {
						throw new InvalidParameterValueException("The value " + parameter.getParameterValue() + " provided for the parameter "
								+ parameter.getParameterName() + " contains spaces. The backup file name MUST NOT contain spaces.");
					}
				});

		// With FilePathExistenceValidator, the directory must already exist. The backup zip and
		// the tenant EventDataStore folder are both looked up inside it.
		backupDestDirParameter = new CommandLineParameter("-backupDestinationDirectory",
				"Backup destination directory. Use this option only if you want to backup in local instance or NFS itself.",
				ParameterRequisite.MANDATORY, "<directory_path_to_store_backup_file>", null, new FilePathExistenceValidator());

		// optional parameters
		filesToSkipParameter = new CommandLineParameter("-filesToSkip",
				"Specify the path to the file containing the list of files/folders which are to be skipped from being restored during the restore process, one file/folder specified in each line.",
				ParameterRequisite.OPTIONAL, "<file_path_to_files_to_skip>", "conf/skip-files.txt", new FilePathExistenceValidator());

		// The "default" given here is only the declared default. The value is overwritten right
		// after from the CURR_DIR lookup, and the parameter is hidden from the usage output.
		tenantNameParameter = new CommandLineParameter("-tenantName",
				"The name of the tenant (API Gateway instance) which is being backed up.", ParameterRequisite.OPTIONAL,
				"<api_gateway_instance_name>", "default", null);
		tenantNameParameter.setParameterValue(CommandLineTasksUtility.getTenantNameForEDS(CURRENT_DIR));
		tenantNameParameter.setParameterHidden(true);

		skipDataRestoreParameter = new CommandLineParameter("-skipDataRestore",
				"If this parameter is specified, it skips the restore of the EventDataStore (Elastic Search) data during the restoration process.",
				ParameterRequisite.OPTIONAL, null, null, null);
		// These are flags: their presence alone marks them configured, and no value follows them.
		skipDataRestoreParameter.setHasNoValue(true);

		helpParameter = new CommandLineParameter("-help", "Prints the usage of this command.", ParameterRequisite.OPTIONAL, null, null, null);
		helpParameter.setHasNoValue(true);

		parameters = new ArrayList<>();
		parameters.add(backupFileNameParameter);
		parameters.add(backupDestDirParameter);
		parameters.add(filesToSkipParameter);
		parameters.add(tenantNameParameter);
		parameters.add(skipDataRestoreParameter);
		parameters.add(helpParameter);
	}

	private void run(final String[] args) throws Exception {
		// Help is checked before parsing, so "-help" prints usage even when mandatory parameters
		// are missing.
		if ((args == null) || (args.length == 0) || Arrays.asList(args).contains(helpParameter.getParameterName())) {
			CommandLineUsagePrinter.printCommandUsage("apigw-restore-tenant.[bat|sh]",
					"This command can be used to restore an API Gateway instance using the backup taken through the backup script.", parameters);
			return;
		} else {
			CommandLineParameterParser parser = new CommandLineParameterParser(args, parameters);
			try {
				parser.parseAndValidateParameters(new DefaultParameterExistenceValidator());
			} catch (ParametersMissingException | InvalidParameterException e) {
				LOGGER.error(e.getMessage());
				LOGGER.info("");
				CommandLineUsagePrinter.printCommandUsage("apigw-restore-tenant.[bat|sh]",
						"This command can be used to restore an API Gateway instance using the backup taken through the backup script.", parameters);
				throw e;
			} catch (ParameterValueNotProvidedException | InvalidParameterValueException e) {
				LOGGER.error(e.getMessage());
				throw e;
			}
		}

		restoreApiGatewayInstance();
	}

	/**
	 * Restoring an API Gateway instance includes the following steps: <br/>
	 * 1. Restore the EventDataStore data from the backup, unless skipped.<br/>
	 * 2. Restore the files from the backup by skipping any files/folders
	 * provided to be skipped.<br/>
	 * 3. Restart the API Gateway instance.
	 *
	 * @throws Exception
	 *             If there is an unexpected error during the execution.
	 */
	private void restoreApiGatewayInstance() throws Exception {
		// Four levels above CURR_DIR is treated as the instance directory, and its folder name as
		// the instance name. Three levels above that is the installation directory. The restore
		// and restart paths all depend on these counts.
		Path currentDirPath = Paths.get(CURRENT_DIR).toAbsolutePath();
		Path instancesDirPath = CommandLineTasksUtility.navigateNLevelsUp(currentDirPath, 4);
		String currentInstanceName = instancesDirPath.toFile().getName();
		File sagInstallDir = CommandLineTasksUtility.navigateNLevelsUp(instancesDirPath, 3).toFile();

		if (skipDataRestoreParameter.isParameterConfigured()) {
			LOGGER.info("Skipping the restoration of Event Data Store (Elastic Search) data since the " + skipDataRestoreParameter.getParameterName()
					+ " parameter has been specified.");
		} else {
			// The EventDataStore is restored first. The config files are restored next and the
			// restart comes last, so the restart picks up the restored files.
			restoreEventDataStore(currentDirPath, sagInstallDir);
		}

		restoreFiles(sagInstallDir, currentInstanceName);
		restartApiGateway(currentDirPath, sagInstallDir, currentInstanceName);
		if (!skipDataRestoreParameter.isParameterConfigured()) {
			LOGGER.info(
					"If the EventDataStore/ElasticSearch will not be restarted as part of the API Gateway restart (pg.gateway.elasticsearch.autostart=false), then please restart the EventDataStore/ElasticSearch manually.");
		}
		LOGGER.info("API Gateway restore command has executed successfully.");
	}

	/**
	 * Restore the EventDataStore from the given backup. This will happen only
	 * if the backup contains a folder for the current tenant.
	 *
	 * Restoring the EventDataStore involves the following steps: <br/>
	 * 1. Keep a temporary copy of the existing tenant data in the repository
	 * location configured for the EventDataStore. <br/>
	 * 2. Copy the backed up tenant files to that repository location. <br/>
	 * 3. Run the restore through the apigatewayUtil script in synchronous mode.
	 *
	 * @param currentDirPath
	 *            - The current directory in which the command is executed.
	 * @param sagInstallDir
	 *            - The Software AG installation directory.
	 * @throws FileNotFoundException
	 *             If a required file is missing.
	 * @throws IOException
	 *             If there is a general I/O exception thrown.
	 * @throws InterruptedException
	 *             When the thread is interrupted while waiting for the restoring
	 *             the Elastic Search data.
	 */
	private void restoreEventDataStore(final Path currentDirPath, final File sagInstallDir)
			throws FileNotFoundException, IOException, InterruptedException {
		// Only the tenant name decides the match. The folder
		// <backupDestinationDirectory>/<tenantName> must exist, so a backup from another tenant
		// restores no EventDataStore data.
		LOGGER.error("To restore the EventDataStore, the tenant from which the backup was taken must match with the tenant to which the backup is restored.");
		LOGGER.info("Checking whether the EventDataStore of the given tenant can be restored...");

		File backupDir = new File(backupDestDirParameter.getParameterValue());
		String repositoryPath = CommandLineTasksUtility.getEventDataStoreRepositoryPath(sagInstallDir);
		if ((repositoryPath == null) || repositoryPath.isEmpty()) {
			LOGGER.error("Cannot read the location where the repository is configured to copy the EventDataStore backup. "
					+ "Hence terminating command execution.");
			throw new RuntimeException();
		}

		File repoDir = new File(repositoryPath);
		if (!repoDir.exists()) {
			LOGGER.error("Cannot read the location where the repository is configured to copy the EventDataStore backup. "
					+ "Hence terminating command execution.");
			throw new RuntimeException();
		}

		// For tenant "default" and destination /backups, the folder is /backups/default. It sits
		// beside the zip and is not taken from the zip.
		File tenantBackupDir = new File(backupDir, tenantNameParameter.getParameterValue());
		if (!tenantBackupDir.exists() || !tenantBackupDir.isDirectory()) {
			// A missing tenant folder is not an error. The file restore still goes ahead.
			LOGGER.error("The backup does not have specified tenant folder data " + tenantBackupDir.getAbsolutePath()
					+ ". Hence, the restore of EventDataStore will not happen.");
			LOGGER.info("Proceeding with the restore of configuration files...");
			return;
		}

		LOGGER.info("The tenant information has matched. Proceeding with the restore of the EventDataStore");
		LOGGER.warn("Warning: Restoring will overwrite any existing backup you might have in your current EventDataStore repository.");
		File tenantRepoDir = new File(repoDir, tenantNameParameter.getParameterValue());
		if (tenantRepoDir.exists()) {
			// The existing tenant repository is copied to <backupDir>/EDSBackup/<tenant> before it
			// is overwritten, for example /backups/EDSBackup/default.
			File tempBkpDir = Paths.get(backupDir.getAbsolutePath(), "EDSBackup", tenantNameParameter.getParameterValue()).toFile();
			CommandLineTasksUtility.copyDirectory(tenantRepoDir, tempBkpDir, true);
		}

		LOGGER.info("Copying the EventDataStore backup to the current repository at " + repoDir.getAbsolutePath());
		CommandLineTasksUtility.copyDirectory(tenantBackupDir, tenantRepoDir, true);

		// Restore the ES data in synchronous mode
		LOGGER.info("Initiating Elasticsearch restore process in synchronous mode...");
		// The resulting call is, for example: apigatewayUtil.sh restore backup -tenant default
		// -name bk1 -debug true -sync true. With -sync true, the data restore finishes before the
		// files are restored and the gateway restarts.
		String apiGatewayUtilCommand = "apigatewayUtil" + CommandLineTasksUtility.getScriptExtensionBasedOnOS(".bat", ".sh");
		File scriptFile = new File(currentDirPath.toFile(), apiGatewayUtilCommand);
		List<String> restoreBackupCmdList = new ArrayList<>();
		restoreBackupCmdList.add(scriptFile.getAbsolutePath());
		restoreBackupCmdList.add("restore");
		restoreBackupCmdList.add("backup");
		restoreBackupCmdList.add("-tenant");
		restoreBackupCmdList.add(tenantNameParameter.getParameterValue());
		restoreBackupCmdList.add("-name");
		restoreBackupCmdList.add(backupFileNameParameter.getParameterValue());
		restoreBackupCmdList.add("-debug");
		restoreBackupCmdList.add("true");
		restoreBackupCmdList.add("-sync");
		restoreBackupCmdList.add("true");
		CommandLineTasksUtility.executeCommand(currentDirPath, restoreBackupCmdList);

		// delete the copied EDS backup files.
		File dirToDelete = new File(backupDir.getAbsolutePath(), "EDSBackup");
		// This runs only after executeCommand returns. If the restore command throws, the
		// EDSBackup copy is left in place.
		if (dirToDelete.exists()) {
			CommandLineTasksUtility.deleteDirectory(dirToDelete);
		}

		LOGGER.info("EventDataStore has been restored from the given backup.");
	}

	/**
	 * Restoring the API Gateway configuration files from the backup. A list of
	 * files to be skipped can be specified using the -filesToSkip parameter
	 * which contains one file name per line. The path to these skipped files
	 * must be relative to the backup folder. If no files are to be skipped, the
	 * entire backup will be restored into the tenant.
	 *
	 * If the name of the instance in the backup does not match with the current
	 * tenant name, it will be handled accordingly. If any files from being
	 * skipped have been explicitly provided, then that will also be handled
	 * accordingly.
	 *
	 * @param sagInstallDir
	 *            - The Software AG installation directory.
	 * @param currentInstanceName
	 *            - Name of the current instance in which this command is
	 *            executed.
	 * @throws IOException
	 *             If reading the list of files to skip or the backup metadata
	 *             fails.
	 */
	private void restoreFiles(final File sagInstallDir, final String currentInstanceName) throws IOException {
		LOGGER.info("Initiating API Gateway configuration files restore...");
		// The zip is extracted first; every later step edits that extracted copy, never the
		// installation directly.
		File extractedBackupDir = extractBackupFile();

		Set<String> filesToSkip = new HashSet<>();
		if (filesToSkipParameter.isParameterConfigured()) {
			LOGGER.info("Reading the list of files to skip during restore...");
			filesToSkip = CommandLineTasksUtility.readFileByLines(filesToSkipParameter.getParameterValue(), true, "#", false);
			// Template processing uses the current instance name, so skip entries may be written
			// generically. All entries are relative to the extracted backup directory.
			filesToSkip = CommandLineTasksUtility.processTemplateFileContents(filesToSkip, currentInstanceName);
		}

		// process any additional operations before restoring the files to the
		// instance
		FileRestoreProcessorFactory processorFactory = FileRestoreProcessorFactory.getInstance();
		// The processors see the complete extracted backup and skip set before any skipped entry
		// is deleted.
		processorFactory.executeFileRestoreProcessors(sagInstallDir, extractedBackupDir, filesToSkip);
		// Skipped entries are deleted from the extracted copy, so the copy into the installation
		// never sees them.
		readAndDeleteFilesToSkip(extractedBackupDir, filesToSkip);

		// handle instance name mismatch between backup and current instance
		handleInstanceNameMismatch(currentInstanceName, extractedBackupDir);

		LOGGER.info("Copying files and folders from the backup to the instance...");
		CommandLineTasksUtility.copyDirectory(extractedBackupDir, sagInstallDir, "metadata.txt", true);
		// Only the extracted folder is removed; the zip stays in the destination directory.
		CommandLineTasksUtility.deleteDirectory(extractedBackupDir);
		LOGGER.info("API Gateway configuration restore completed.");
	}

	/**
	 * Restart the API Gateway instance for the restored changes to take effect.
	 * If any error occurs while attempting to restart API Gateway, the execution
	 * is terminated with a message asking the user to restart the API Gateway
	 * instance manually.
	 *
	 * @param currentDirPath
	 *            - The absolute path of the current working directory.
	 * @param sagInstallDir
	 *            - The Software AG installation directory.
	 * @param currentInstanceName
	 *            - Name of the API Gateway instance in which this command is
	 *            executed.
	 * @throws Exception
	 *             If an error occurs during the command execution.
	 */
	private static void restartApiGateway(final Path currentDirPath, final File sagInstallDir, final String currentInstanceName) throws Exception {
		LOGGER.info("Restarting API Gateway for the restored changes to take effect...");
		// For instance "default" on Linux, this gives
		// <install>/profiles/IS_default/bin/restart.sh.
		Path restartScriptPath = Paths.get(sagInstallDir.getAbsolutePath(), "profiles",
				"IS_" + currentInstanceName, "bin", "restart" + CommandLineTasksUtility.getScriptExtensionBasedOnOS(".bat", ".sh"));
		List<String> restartCmdList = new ArrayList<>();
		restartCmdList.add(restartScriptPath.toAbsolutePath().toString());
		try {
			StringBuilder outputBuilder = new StringBuilder();
			// The process runs from CURR_DIR, and its output goes to logs/restart-apigw.log
			// relative to the working directory.
			int exitCode = CommandLineExecutor.runCommandLine(restartCmdList, new HashMap<>(), currentDirPath.toFile(), outputBuilder, false,
					new File("logs/restart-apigw.log"));
			LOGGER.info("API Gateway restart has been initiated and is in progress...");
			LOGGER.info(outputBuilder.toString());
			// Only a positive exit code counts as failure here. A RuntimeException is thrown after
			// the error is logged, and main ends the command with exit status 1.
			if (exitCode > 0) {
				LOGGER.error("Terminating command execution since an error occurred while restarting API Gateway. "
						+ "Please restart API Gateway manually.");
				throw new RuntimeException();
			}
		} catch (IOException | InterruptedException e) {
			LOGGER.error("Terminating command execution since an error occurred while restarting API Gateway. Please restart API Gateway manually.");
			LOGGER.error(e.getMessage());
			throw e;
		}
	}

	private static void handleInstanceNameMismatch(final String currentInstanceName, final File extractedBackupDir) throws IOException {
		File metadataFile = new File(extractedBackupDir, "metadata.txt");
		// The first line the set yields is expected to read "apigateway-instance-name=<name>".
		// Only the prefix length is cut, so "apigateway-instance-name=prod" gives "prod".
		Set<String> metadataFileContent = CommandLineTasksUtility.readFileByLines(metadataFile.getAbsolutePath(), true, "#", false);
		String backedUpInstanceName = null;
		if (!metadataFileContent.isEmpty()) {
			String instanceContent = metadataFileContent.iterator().next();
			backedUpInstanceName = instanceContent.substring("apigateway-instance-name=".length());
		}
		// A missing metadata line or an empty name means the backup came from "default".
		if ((backedUpInstanceName == null) || backedUpInstanceName.isEmpty()) {
			backedUpInstanceName = "default";
		}
		if (!backedUpInstanceName.equals(currentInstanceName)) {
			LOGGER.info("The backup instance name and the current instance name are different. "
					+ "Copying the files from the old instance to the current one.");
			LOGGER.info("Backup instance name: " + backedUpInstanceName);
			LOGGER.info("Current instance name: " + currentInstanceName);
			File backupInstancesDir = new File(extractedBackupDir, "IntegrationServer/instances");
			File oldInstanceDir = new File(backupInstancesDir, backedUpInstanceName);
			if (oldInstanceDir.exists() && oldInstanceDir.isDirectory()) {
				File renamedDir = new File(backupInstancesDir, currentInstanceName);
				// The directory is renamed, not copied, inside the extracted backup:
				// IntegrationServer/instances/<old> becomes IntegrationServer/instances/<current>.
				// A failed rename stops the command before anything is copied into the
				// installation.
				if (!oldInstanceDir.renameTo(renamedDir)) {
					LOGGER.error("Failed to copy the files from the old instance to the current one. Hence terminating command execution.");
					throw new RuntimeException();
				}
			} else {
				// A missing old instance folder only logs, and the restore continues with the
				// backup layout unchanged.
				LOGGER.error("Warning: The directory " + oldInstanceDir.getAbsolutePath() + " does not exist. "
						+ "The backup instance folder could not be detected.");
			}
		}
	}

	private static void readAndDeleteFilesToSkip(final File extractedBackupDir, final Set<String> filesToSkip) {
		// An empty set only logs; the loop then does nothing.
		if (filesToSkip.isEmpty()) {
			LOGGER.info("List of files/folders to skip is empty. The entire backup will be restored onto the instance.");
		}

		for (String fileToSkip : filesToSkip) {
			File fileToDelete = new File(extractedBackupDir, fileToSkip);
			// Entries not present in the backup are warned about and ignored, so a stale skip list
			// does not stop the restore.
			if (!fileToDelete.exists()) {
				LOGGER.warn("Warning: The file to be skipped during " + fileToDelete.getAbsolutePath()
						+ " could not be found. Ignoring this and proceeding with the command execution...");
				continue;
			} else if (fileToDelete.isDirectory()) {
				CommandLineTasksUtility.deleteDirectory(fileToDelete);
			} else {
				CommandLineTasksUtility.deleteFile(fileToDelete);
			}
			LOGGER.info(fileToSkip + " will be skipped during restore.");
		}
	}

	private File extractBackupFile() {
		File backupDir = new File(backupDestDirParameter.getParameterValue());
		// For name "bk1" and destination /backups, this expects /backups/bk1.zip. The zip must
		// extract into /backups/bk1, checked below.
		File backupZipFile = new File(backupDir, backupFileNameParameter.getParameterValue() + ".zip");
		if (!backupZipFile.exists()) {
			LOGGER.error("The backup zip file does not exist at the location " + backupZipFile.getAbsolutePath()
					+ ". Hence terminating command execution.");
			throw new RuntimeException();
		}

		// Unzip the backup zip file into the backup directory.
		CommandLineTasksUtility.unzipFile(backupZipFile, backupDir);
		File extractedBackupDir = new File(backupDir, backupFileNameParameter.getParameterValue());

		// check if the directory exists
		if (!extractedBackupDir.exists() || !extractedBackupDir.isDirectory()) {
			LOGGER.error("The backup ZIP file has not been extracted to the directory " + extractedBackupDir.getAbsolutePath()
					+ ". Hence termination command execution.");
			throw new RuntimeException();
		}
		return extractedBackupDir;
	}

	public static void main(final String[] args) {
		int exitStatus = 0;
		try {
			RestoreApiGatewayInstance restoreApiGw = new RestoreApiGatewayInstance();
			restoreApiGw.run(args);
		} catch (RuntimeException e) {
			LOGGER.error("Command execution terminated." + (e.getMessage() != null ? " " + e.getMessage() : ""));
			LOGGER.debug("Command execution terminated.", e);
			exitStatus = 1;
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			// Exceptions with no message add no error line; their details appear only at debug
			// level.
			if ((errorMsg != null) && !errorMsg.isEmpty()) {
				LOGGER.error(errorMsg);
			}
			LOGGER.debug("Error occurred during command execution.", e);
		} finally {
			// Appenders are removed on every exit path, including the help output.
			LOGGER.removeAllAppenders();
		}
		if (exitStatus != 0) {
			System.exit(exitStatus);
		}
	}
}
