/*
 * Backs up an API Gateway instance from the command line. run handles help and parameter
 * validation, lets the subclass complete values through configureParameterValues, then calls
 * backupApiGatewayInstance. That method finds the instance and installation folders from CURR_DIR
 * and optionally backs up the EventDataStore data through the apigatewayUtil script. It then fills
 * a new backup folder with template-listed files, packages and a metadata file, and hands the
 * folder to the subclass's createBackupZip before deleting it. The parameter fields built in the
 * constructor are the state shared between parsing and the backup steps.
 */
package com.zallador.apigateway.utility.command.backup.instance;

import com.zallador.apigateway.utility.command.CommandLineTasksUtility;
import com.zallador.apigateway.utility.command.CommandLineUtilityConstants;
import com.zallador.apigateway.utility.command.exception.InvalidParameterException;
import com.zallador.apigateway.utility.command.exception.InvalidParameterValueException;
import com.zallador.apigateway.utility.command.exception.ParameterValueNotProvidedException;
import com.zallador.apigateway.utility.command.exception.ParametersMissingException;
import com.zallador.apigateway.utility.command.parameters.CommandLineParameter;
import com.zallador.apigateway.utility.command.parameters.CommandLineParameterParser;
import com.zallador.apigateway.utility.command.parameters.CommandLineUsagePrinter;
import com.zallador.apigateway.utility.command.parameters.ParameterConstants;
import com.zallador.apigateway.utility.command.parameters.ParameterRequisite;
import com.zallador.apigateway.utility.command.parameters.validator.DefaultParameterExistenceValidator;
import com.zallador.apigateway.utility.command.parameters.validator.FilePathExistenceValidator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Base of the commands that back up an API Gateway instance. A backup is the folder
 * {@code <backupDestinationDirectory>/<backupFileName>} holding the files and folders of the
 * backup template (paths relative to the installation folder, "{instance_name}" standing for the
 * instance), the packages of the packages template, and a metadata file naming the instance; the
 * command variant turns it into the backup zip. Unless skipped, the data of the EventDataStore is
 * backed up next to it, in {@code <backupDestinationDirectory>/<tenant>}.
 */
public abstract class BackupApiGatewayInstance {

	/**
	 * Appenders are attached to the root logger, so output from any log4j logger in the process
	 * reaches this command's console and log file.
	 */
	protected static final Logger LOGGER = Logger.getRootLogger();

	/** The bin folder of the utility the command is run from. */
	protected static final String CURRENT_DIR = System.getenv("CURR_DIR");

	/**
	 * Written into the backup folder, and so into the zip, next to the backed-up files.
	 */
	private static final String METADATA_FILE = "metadata.txt";
	/**
	 * The first metadata line is this prefix followed by the instance name, e.g.
	 * "apigateway-instance-name=default".
	 */
	private static final String METADATA_INSTANCE_NAME = "apigateway-instance-name=";

	private final String commandName;
	private final String commandDescription;

	protected List<CommandLineParameter> parameters;
	protected CommandLineParameter backupFileNameParameter;
	protected CommandLineParameter backupDestDirParameter;
	protected CommandLineParameter backupTemplateParameter;
	protected CommandLineParameter packagesTemplateParameter;
	protected CommandLineParameter tenantNameParameter;
	protected CommandLineParameter skipDataBackupParameter;
	protected CommandLineParameter helpParameter;

	/**
	 * Parameters are built before the logger. A logger failure only produces a warning, so the
	 * command still runs with whatever appenders were added before the failure.
	 */
	BackupApiGatewayInstance(String commandName, String commandDescription, String logFile) {
		this.commandName = commandName;
		this.commandDescription = commandDescription;
		initializeCommandLineParameters();
		try {
			initializeLogger(logFile);
		} catch (IOException e) {
			// The IOException comes from the RollingFileAppender constructor when the log file
			// cannot be opened; the console appender added before it stays in place.
			LOGGER.warn("Warning: Cannot create log file for the execution of this command. " + e.getMessage()
					+ ". Proceeding with the command execution.");
		}
	}

	/** Packs the backup folder {@code <backupDestDir>/<backupFilePathName>} into the backup file. */
	abstract void createBackupZip(File backupDestDir, String backupFilePathName);

	/** Extra handling of one backed-up file or folder (path relative to the installation); backupFilePath is the backup folder. */
	abstract void processSingleFileEntry(String relativePathToFile, File backupFilePath);

	/** Completes the parameter values after parsing. */
	abstract void configureParameterValues();

	private static void initializeLogger(String logFile) throws IOException {
		ConsoleAppender consoleAppender = new ConsoleAppender(new PatternLayout(CommandLineUtilityConstants.CONSOLE_LOG_LAYOUT));
		// The console shows INFO and above only, so debug lines such as "Backing up <path>" reach
		// only the log file.
		consoleAppender.setThreshold(Level.INFO);
		LOGGER.addAppender(consoleAppender);
		// The log file sits in the utility's bin folder, not in the backup destination.
		File log = new File(CURRENT_DIR, logFile);
		RollingFileAppender fileAppender = new RollingFileAppender(new PatternLayout(CommandLineUtilityConstants.FILE_LOG_LAYOUT),
				log.getAbsolutePath());
		fileAppender.setThreshold(Level.DEBUG);
		LOGGER.addAppender(fileAppender);
	}

	private void initializeCommandLineParameters() {
		// The validator rejects any value containing a space; a null value passes this check.
		backupFileNameParameter = new CommandLineParameter(ParameterConstants.PARAM_BKPFILENAME,
				ParameterConstants.PARAM_BKPFILENAME_DESC, ParameterRequisite.MANDATORY,
				ParameterConstants.PARAM_BKPFILENAME_VAL_TMPLT, null,
				parameter -> {
					// The null check comes first because the validator may run before a value has
					// been supplied.
					if ((parameter.getParameterValue() != null) && parameter.getParameterValue().contains(" ")) {
						throw new InvalidParameterValueException("The value " + parameter.getParameterValue() + " provided for the parameter "
								+ parameter.getParameterName() + " contains spaces. The backup file name MUST NOT contain spaces.");
					}
				});
		backupDestDirParameter = new CommandLineParameter(ParameterConstants.PARAM_BKPDESTDIR,
				ParameterConstants.PARAM_BKPDESTDIR_DESC, ParameterRequisite.MANDATORY,
				ParameterConstants.PARAM_BKPDESTDIR_VAL_TMPLT, null, new FilePathExistenceValidator());
		backupTemplateParameter = new CommandLineParameter(ParameterConstants.PARAM_BKPTMPLT,
				ParameterConstants.PARAM_BKPTMPLT_DESC, ParameterRequisite.OPTIONAL,
				ParameterConstants.PARAM_BKPTMPLT_VAL_TMPLT, ParameterConstants.PARAM_BKPTMPLT_DEF_VAL,
				new FilePathExistenceValidator());
		packagesTemplateParameter = new CommandLineParameter(ParameterConstants.PARAM_PKGTMPLT,
				ParameterConstants.PARAM_PKGTMPLT_DESC, ParameterRequisite.OPTIONAL,
				ParameterConstants.PARAM_PKGTMPLT_VAL_TMPLT, ParameterConstants.PARAM_PKGTMPLT_DEF_VAL,
				new FilePathExistenceValidator());
		tenantNameParameter = new CommandLineParameter(ParameterConstants.PARAM_TENANTNAME,
				ParameterConstants.PARAM_TENANTNAME_DESC, ParameterRequisite.OPTIONAL,
				ParameterConstants.PARAM_TENANTNAME_VAL_TMPLT, ParameterConstants.PARAM_TENANTNAME_DEF_VAL, null);
		// The tenant is preset from CURR_DIR before parsing and hidden from the usage text, so
		// backupEventDataStore has a tenant without the user naming one.
		tenantNameParameter.setParameterValue(CommandLineTasksUtility.getTenantNameForEDS(CURRENT_DIR));
		tenantNameParameter.setParameterHidden(true);
		skipDataBackupParameter = new CommandLineParameter("-skipDataBackup",
				"If this parameter is specified, it skips the backup of the EventDataStore (Elastic Search) data.",
				ParameterRequisite.OPTIONAL, null, null, null);
		// A flag without a value: only its presence matters, tested through isParameterConfigured
		// in backupApiGatewayInstance.
		skipDataBackupParameter.setHasNoValue(true);
		helpParameter = new CommandLineParameter(ParameterConstants.PARAM_HELP, ParameterConstants.PARAM_HELP_DESC,
				ParameterRequisite.OPTIONAL, null, null, null);
		helpParameter.setHasNoValue(true);

		// This list is what the parser validates and what the usage printer lists, in this order.
		parameters = new ArrayList<>();
		parameters.add(backupFileNameParameter);
		parameters.add(backupDestDirParameter);
		parameters.add(backupTemplateParameter);
		parameters.add(packagesTemplateParameter);
		parameters.add(tenantNameParameter);
		parameters.add(skipDataBackupParameter);
		parameters.add(helpParameter);
	}

	void run(String[] args) throws Exception {
		// Help is checked before parsing, so "-help" prints usage even when mandatory parameters
		// are missing.
		if ((args == null) || (args.length == 0) || Arrays.asList(args).contains(helpParameter.getParameterName())) {
			CommandLineUsagePrinter.printCommandUsage(commandName, commandDescription, parameters);
			return;
		}
		CommandLineParameterParser parser = new CommandLineParameterParser(args, parameters);
		try {
			parser.parseAndValidateParameters(new DefaultParameterExistenceValidator());
		} catch (ParametersMissingException | InvalidParameterException e) {
			LOGGER.error(e.getMessage());
			LOGGER.info("");
			CommandLineUsagePrinter.printCommandUsage(commandName, commandDescription, parameters);
			throw e;
		} catch (ParameterValueNotProvidedException | InvalidParameterValueException e) {
			LOGGER.error(e.getMessage());
			throw e;
		}
		// Runs after validation and before any file is touched, so subclass values can rely on
		// parsed, validated input.
		configureParameterValues();
		backupApiGatewayInstance();
	}

	private void backupApiGatewayInstance() throws IOException, InterruptedException {
		// As for the restore: four levels above CURR_DIR is the instance folder, three levels above
		// that the installation folder.
		Path currentDirPath = Paths.get(CURRENT_DIR).toAbsolutePath();
		// E.g. CURR_DIR /opt/sag/IntegrationServer/instances/default/packages/WmAPIGateway/cli/bin
		// gives instance "default" and installation folder /opt/sag, which matches the
		// "IntegrationServer/instances/<name>/packages/" path used in backupPackages.
		Path instanceDirPath = CommandLineTasksUtility.navigateNLevelsUp(currentDirPath, 4);
		String instanceName = instanceDirPath.toFile().getName();
		File sagInstallDir = CommandLineTasksUtility.navigateNLevelsUp(instanceDirPath, 3).toFile();

		File backupDestDir = new File(backupDestDirParameter.getParameterValue());
		String backupName = backupFileNameParameter.getParameterValue();
		File backupDir = new File(backupDestDir, backupName);
		File backupZip = new File(backupDestDir, backupName + CommandLineUtilityConstants.EXTN_ZIP);
		// Either the folder or the zip of the same name stops the command before anything is
		// written, so an earlier backup is never overwritten or mixed in.
		if (backupDir.exists() || backupZip.exists()) {
			LOGGER.error("A backup with the name " + backupName + " already exists in " + backupDestDir.getAbsolutePath()
					+ ". Hence terminating command execution.");
			// The reason is logged just above; the exception itself carries no message.
			throw new RuntimeException();
		}

		if (skipDataBackupParameter.isParameterConfigured()) {
			LOGGER.info("Skipping the backup of Event Data Store (Elastic Search) data since the "
					+ skipDataBackupParameter.getParameterName() + " parameter has been specified.");
		} else {
			// The data backup runs before the backup folder is created. If the folder cannot be
			// created below, data already copied to <backupDestDir>/<tenant> stays there.
			backupEventDataStore(currentDirPath, sagInstallDir, backupDestDir, backupName);
		}

		LOGGER.info("Initiating API Gateway configuration files backup...");
		// mkdirs also creates a missing destination path. The folder is known not to exist because
		// of the check above.
		if (!backupDir.mkdirs()) {
			LOGGER.error("Cannot create the backup folder " + backupDir.getAbsolutePath() + ". Hence terminating command execution.");
			throw new RuntimeException();
		}
		backupFiles(sagInstallDir, instanceName, backupDir);
		backupPackages(sagInstallDir, instanceName, backupDir);
		// A mutable list so the version line can be appended for upgrade backups.
		List<String> metadata = new ArrayList<>(Collections.singletonList(METADATA_INSTANCE_NAME + instanceName));
		// The migration utility reads the gateway version from the upgrade backup's metadata; the restore of a
		// disaster recovery backup takes the file's only line as the instance name.
		if (this instanceof BackupApiGatewayForUpgrade) {
			// Passes the instance's packages folder; getAPIGatewayVersion then looks in its
			// WmAPIGateway subfolder.
			String version = getAPIGatewayVersion(instanceDirPath.resolve("packages").toFile());
			if (version != null) {
				metadata.add(CommandLineUtilityConstants.APIGW_VERSION + version);
			}
		}
		// Written after files and packages so the zip built next includes it.
		Files.write(new File(backupDir, METADATA_FILE).toPath(), metadata, StandardCharsets.UTF_8);

		// The zip is built first and the folder deleted only afterwards; if createBackupZip
		// throws, the unzipped folder is left in the destination.
		createBackupZip(backupDestDir, backupName);
		CommandLineTasksUtility.deleteDirectory(backupDir);
		LOGGER.info("API Gateway backup command has executed successfully.");
	}

	/** Copies each file or folder of the backup template into the backup folder. */
	private void backupFiles(File sagInstallDir, String instanceName, File backupDir) throws IOException {
		String template = backupTemplateParameter.getParameterValue();
		// An empty or absent template is not an error; the backup then holds only packages and
		// metadata.
		if (template == null || template.isEmpty()) {
			LOGGER.info("No backup template given, no files are backed up.");
			return;
		}
		// The entries come back as a Set with the instance name already put in, so a path listed
		// twice is copied once.
		Set<String> entries = CommandLineTasksUtility.processTemplateFileContents(
				CommandLineTasksUtility.readFileByLines(template, true, CommandLineUtilityConstants.COMMENT_PREFIX, false),
				instanceName);
		for (String entry : entries) {
			// Entries are relative to the installation folder, and the same relative path is
			// reused under the backup folder, so the backup mirrors the installation layout.
			File source = new File(sagInstallDir, entry);
			if (!source.exists()) {
				LOGGER.warn("Warning: The file " + source.getAbsolutePath() + " to be backed up could not be found. "
						+ "Ignoring this and proceeding with the command execution...");
				// Missing entries are skipped with a warning rather than failing the whole backup.
				continue;
			}
			File target = new File(backupDir, entry);
			LOGGER.debug("Backing up " + source.getAbsolutePath());
			if (source.isDirectory()) {
				CommandLineTasksUtility.copyDirectory(source, target, true);
			} else {
				CommandLineTasksUtility.copyFile(source, target);
			}
			// Called only for entries that existed and were copied, after the copy, so the
			// subclass sees the file in the backup folder.
			processSingleFileEntry(entry, backupDir);
		}
	}

	/** Copies each package of the packages template into the backup folder. */
	private void backupPackages(File sagInstallDir, String instanceName, File backupDir) throws IOException {
		String template = packagesTemplateParameter.getParameterValue();
		// Unlike backupFiles, a template file that does not exist is skipped silently here.
		if (template == null || template.isEmpty() || !new File(template).exists()) {
			return;
		}
		// The trailing slash lets the package name be appended directly, e.g.
		// ".../instances/default/packages/WmAPIGateway".
		String packagesPath = "IntegrationServer/instances/" + instanceName + "/packages/";
		for (String packageName : CommandLineTasksUtility.readFileByLines(template, true,
				CommandLineUtilityConstants.COMMENT_PREFIX, false)) {
			File source = new File(sagInstallDir, packagesPath + packageName);
			// A missing package, or a name that is a plain file, is skipped with a warning.
			if (!source.isDirectory()) {
				LOGGER.warn("Warning: The package '" + packageName + "' does not exist in " + source.getParent()
						+ ". Ignoring this and proceeding with the command execution...");
				continue;
			}
			LOGGER.info("Backing up package '" + packageName + "'");
			CommandLineTasksUtility.copyDirectory(source, new File(backupDir, packagesPath + packageName), true);
		}
	}

	/**
	 * Backs up the tenant's EventDataStore data through the apigatewayUtil script and copies the
	 * tenant's snapshot repository folder to {@code <backupDestDir>/<tenant>}.
	 */
	private void backupEventDataStore(Path currentDirPath, File sagInstallDir, File backupDestDir, String backupName)
			throws IOException, InterruptedException {
		String tenant = tenantNameParameter.getParameterValue();
		String repositoryPath = CommandLineTasksUtility.getEventDataStoreRepositoryPath(sagInstallDir);
		// An unreadable repository location only produces a warning and a return, so the
		// configuration backup still proceeds without data.
		if ((repositoryPath == null) || repositoryPath.isEmpty() || !new File(repositoryPath).exists()) {
			LOGGER.warn("Warning: Cannot read the location of the EventDataStore backup repository. "
					+ "The EventDataStore data is not backed up.");
			return;
		}
		LOGGER.info("Initiating Elasticsearch backup process in synchronous mode...");
		// The script name gets the .bat or .sh extension according to the operating system.
		String apiGatewayUtilCommand = CommandLineUtilityConstants.CMD_APIGWUTIL
				+ CommandLineTasksUtility.getScriptExtensionBasedOnOS(CommandLineUtilityConstants.SCRIPT_EXTN_BAT,
						CommandLineUtilityConstants.SCRIPT_EXTN_SH);
		List<String> command = new ArrayList<>();
		// The script is resolved in the utility's bin folder, the same folder as this command.
		command.add(new File(currentDirPath.toFile(), apiGatewayUtilCommand).getAbsolutePath());
		command.add(CommandLineUtilityConstants.CMD_APIGWUTIL_PARAM_CREATE);
		command.add(CommandLineUtilityConstants.CMD_APIGWUTIL_PARAM_BACKUP);
		command.add(CommandLineUtilityConstants.CMD_APIGWUTIL_PARAM_TENANT);
		command.add(tenant);
		command.add(CommandLineUtilityConstants.CMD_APIGWUTIL_PARAM_NAME);
		// The snapshot takes the backup name, so the data snapshot and the configuration zip share
		// one name.
		command.add(backupName);
		command.add(CommandLineUtilityConstants.CMD_APIGWUTIL_PARAM_DEBUG);
		command.add(CommandLineUtilityConstants.CMD_APIGWUTIL_PARAM_VALUE_TRUE);
		command.add(CommandLineUtilityConstants.CMD_APIGWUTIL_PARAM_SYNC);
		// Synchronous mode requests that the snapshot be complete before the repository folder is
		// copied below.
		command.add(CommandLineUtilityConstants.CMD_APIGWUTIL_PARAM_VALUE_TRUE);
		CommandLineTasksUtility.executeCommand(currentDirPath, command);

		File tenantRepoDir = new File(repositoryPath, tenant);
		// Only the tenant's own repository subfolder is copied; if it is absent, nothing is copied
		// and nothing is logged.
		if (tenantRepoDir.isDirectory()) {
			CommandLineTasksUtility.copyDirectory(tenantRepoDir, new File(backupDestDir, tenant), true);
			LOGGER.info("EventDataStore data has been backed up to " + new File(backupDestDir, tenant).getAbsolutePath());
		}
	}

	/**
	 * The version of the API Gateway package: the version of its latest fix when fixes are
	 * installed, otherwise its base version. The folder may be the package folder or the packages
	 * folder holding it. Null when the package manifest cannot be read.
	 */
	public static String getAPIGatewayVersion(File pkgDir) {
		File manifest = new File(pkgDir, CommandLineUtilityConstants.PKG_MANIFEST_FILE);
		// Falls back to the WmAPIGateway subfolder, so callers may pass either the package folder
		// or the packages folder that holds it.
		if (!manifest.isFile()) {
			manifest = new File(new File(pkgDir, "WmAPIGateway"), CommandLineUtilityConstants.PKG_MANIFEST_FILE);
		}
		if (!manifest.isFile()) {
			LOGGER.debug("No package manifest found in " + pkgDir.getAbsolutePath());
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Secure processing plus the disallowed DOCTYPE means a manifest with a DOCTYPE fails
			// to parse and ends in the catch below, returning null.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(manifest);
			NodeList fixVersions = (NodeList) XPathFactory.newInstance().newXPath()
					.evaluate(CommandLineUtilityConstants.FIX_VERSION_XPATH, document, XPathConstants.NODESET);
			if (fixVersions != null && fixVersions.getLength() > 0) {
				// The last matching node in document order wins. With two fix entries, the second
				// one's text is returned, provided it is not blank.
				String fixVersion = fixVersions.item(fixVersions.getLength() - 1).getTextContent().trim();
				if (!fixVersion.isEmpty()) {
					return fixVersion;
				}
			}
			// A string XPath evaluation with no match yields an empty string, which is turned into
			// null below.
			String baseVersion = XPathFactory.newInstance().newXPath()
					.evaluate(CommandLineUtilityConstants.BASE_VERSION_XPATH, document).trim();
			return baseVersion.isEmpty() ? null : baseVersion;
		} catch (Exception e) {
			LOGGER.debug("Cannot read the version from " + manifest.getAbsolutePath(), e);
			return null;
		}
	}
}
