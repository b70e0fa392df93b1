/*
 * Zips chosen package directories into a destination folder, one archive per package, from the
 * command line. The constructor first defines the accepted parameters and then attaches console
 * and file appenders to the root logger. run either prints usage or parses and validates the
 * arguments, and only then calls backupPackages. The parsed values live in the
 * CommandLineParameter fields that run and backupPackages share, so backupPackages depends on
 * parsing having succeeded. Failures come back as exceptions, which main turns into log messages
 * and, for runtime failures, a non-zero exit status.
 */
package com.zallador.apigateway.utility.command.backup.packages;

import com.zallador.apigateway.utility.command.CommandLineTasksUtility;
import com.zallador.apigateway.utility.command.CommandLineUtilityConstants;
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

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public final class BackupISPackages {
    /**
     * This is the root logger, so the appenders attached in initializeLogger receive output from
     * every logger in the process, and main must detach them at the end.
     */
    private static final Logger LOGGER = Logger.getRootLogger();
    /**
     * Read once from the CURR_DIR environment variable; it anchors both the log file location and
     * the lookup of the packages directory.
     */
    private static final String CURRENT_DIR = System.getenv("CURR_DIR");

    private List<CommandLineParameter> parameters;
    private CommandLineParameter packagesTemplateParameter;
    private CommandLineParameter backupDestDirParameter;
    private CommandLineParameter helpParameter;

    /**
     * Console output starts at INFO while the rolling file under CURR_DIR/logs takes DEBUG, so the
     * stack traces that main logs at debug level reach only the file.
     */
    private static void initializeLogger() throws IOException {
		// Console logger to log just the Info level logs.
		ConsoleAppender consoleAppender = new ConsoleAppender(new PatternLayout(CommandLineUtilityConstants.CONSOLE_LOG_LAYOUT));
		consoleAppender.setThreshold(Level.INFO);
		LOGGER.addAppender(consoleAppender);

		// File logger to log all the log levels.
		File logFile = new File(CURRENT_DIR, "logs/backup-packages.log");
		RollingFileAppender fileAppender = new RollingFileAppender(new PatternLayout(CommandLineUtilityConstants.FILE_LOG_LAYOUT), logFile.getAbsolutePath());
		fileAppender.setThreshold(Level.DEBUG);
		LOGGER.addAppender(fileAppender);
	}

    /**
     * Parameters are defined before the logger is built, and a logger failure only produces a
     * warning, so the command can still run with console output alone.
     */
    private BackupISPackages() {
        initializeCommandLineParameters();
		try {
			initializeLogger();
		} catch (IOException e) {
			// The console appender is already attached, so this warning still reaches stdout.
			LOGGER.warn("Warning: Cannot create log file for the execution of this command. " + e.getMessage() + ". Proceeding with the command execution.");
		}
    }

    private void initializeCommandLineParameters() {
        packagesTemplateParameter = new CommandLineParameter("-packagesTemplate", "Specify the path to the file containing the list of custom packages to be backed up, one package name in each line.", ParameterRequisite.MANDATORY, "<file_path_to_packages_template>", "conf/tenant-backup-packages.txt", new FilePathExistenceValidator());
        backupDestDirParameter = new CommandLineParameter("-backupDestinationDirectory", "Backup destination directory. Use this option only if you want to backup in local instance or NFS itself.", ParameterRequisite.MANDATORY, "<directory_path_to_store_backup_file>", null, new FilePathExistenceValidator());
        // The validator accepts only the exact, case-sensitive strings ON-PREMISE or CLOUD; for
        // example 'cloud' raises InvalidParameterValueException, which run logs without printing
        // usage.
        CommandLineParameter environmentParameter = new CommandLineParameter("-environment", "Indicates the type of environment of API Gateway - On Premise or Cloud. "
                + "Valid Values are 'ON-PREMISE' or 'CLOUD'", ParameterRequisite.OPTIONAL, "<type_of_environment>",
                "ON-PREMISE", parameter -> {
                    if (!("ON-PREMISE".equals(parameter.getParameterValue()) || "CLOUD".equals(parameter.getParameterValue()))) {
                        throw new InvalidParameterValueException("The value " + parameter.getParameterValue() + " provided for the parameter " + parameter.getParameterName() + " is invalid. "
                                + "Valid Values are 'ON-PREMISE' or 'CLOUD'");
                    }
                });
        // Setting the value before parsing means the parameter already holds ON-PREMISE when
        // -environment is left out.
        environmentParameter.setParameterValue("ON-PREMISE");
        helpParameter = new CommandLineParameter("-help", "Prints the usage of this command.", ParameterRequisite.OPTIONAL, null, null, null);
        helpParameter.setHasNoValue(true);

        parameters = new ArrayList<>();
        parameters.add(packagesTemplateParameter);
        parameters.add(backupDestDirParameter);
        parameters.add(environmentParameter);
        parameters.add(helpParameter);
    }

    private void run(String[] args) throws Exception {
        // Null or empty arguments, or -help anywhere in the list, print usage and return before
        // any parsing, so the mandatory-parameter checks do not run in that case.
        if (args == null || args.length == 0 || Arrays.asList(args).contains(helpParameter.getParameterName())) {
            CommandLineUsagePrinter.printCommandUsage("apigw-backup-packages.[bat|sh]", "This command can be used to backup specific IS packages which can be specified through a template file.", parameters);
            return;
        }
        
        CommandLineParameterParser parser = new CommandLineParameterParser(args, parameters);
        try {
            parser.parseAndValidateParameters(new DefaultParameterExistenceValidator());
        } catch (ParametersMissingException | InvalidParameterException e) {
            LOGGER.error(e.getMessage());
            //Print a blank line after the exception. To separate the command usage from the error message.
            LOGGER.info("");
            CommandLineUsagePrinter.printCommandUsage("apigw-backup-packages.[bat|sh]", "This command can be used to backup specific IS packages which can be specified through a template file.", parameters);
            throw e;
        } catch (ParameterValueNotProvidedException | InvalidParameterValueException e) {
            LOGGER.error(e.getMessage());
            throw e;
        }

        backupPackages();
    }

    private void backupPackages() throws IOException {
        // Because the result is a Set, a package name listed twice in the template is backed up
        // once.
        Set<String> packagesToBackup = CommandLineTasksUtility.readFileByLines(packagesTemplateParameter.getParameterValue(), true, "#", true);
        File backupDestDir = new File(backupDestDirParameter.getParameterValue());
        Path currentDirPath = Paths.get(CURRENT_DIR).toAbsolutePath();
        // Packages are looked up three directory levels above CURR_DIR; if that directory does not
        // exist, the loop is skipped and nothing is written or logged.
        File packagesDir = CommandLineTasksUtility.navigateNLevelsUp(currentDirPath, 3).toFile();
        if(packagesDir.exists()) {
            for(String packageName : packagesToBackup) {
                File pkg = new File(packagesDir, packageName);
                // The check happens per package inside the loop, so packages earlier in the set's
                // iteration order are already zipped when a later missing one stops the command.
                if(!pkg.exists()) {
                    LOGGER.error("The package '" + packageName + "' does not exist in the location " + packagesDir.getAbsolutePath() + ". Terminating the command execution.");
                    // Has no message because the error was logged just above; main adds only a
                    // short termination notice.
                    throw new RuntimeException();
                }
                
                LOGGER.info("Creating backup for package '" + packageName + "'");
                // Each archive is named after its package; for example a package named MyPkg
                // becomes MyPkg.zip directly inside the destination directory.
                File destFile = new File(backupDestDir, packageName + ".zip");
                CommandLineTasksUtility.createZipFile(packagesDir, packageName, destFile);
            }
            LOGGER.info("Backup of packages successful. The backup files are available at the location " + backupDestDir.getAbsolutePath());
        }
    }


    public static void main(String[] args) {
        BackupISPackages backupISPackages = null;
        int exitStatus = 0;
        try {
            backupISPackages = new BackupISPackages();
            backupISPackages.run(args);
        } catch (RuntimeException e) {
            // The message is appended only when there is one, so the message-less exception for a
            // missing package produces just 'Command execution terminated.'
            LOGGER.error("Command execution terminated." + (e.getMessage() != null ? " " + e.getMessage() : ""));
            LOGGER.debug("Command execution terminated.", e);
            exitStatus = 1;
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            if (errorMsg != null && !errorMsg.isEmpty()) {
                LOGGER.error(errorMsg);
            }
            LOGGER.debug("Error occurred during command execution.", e);
        } finally {
            // Appenders are detached in finally, before System.exit is reached, so logging is shut
            // down on every path.
            LOGGER.removeAllAppenders();
        }
        // System.exit is called only on failure; a successful run simply returns from main.
        if (exitStatus != 0) {
            System.exit(exitStatus);
        }
    }
}
