/*
 * Checks whether the gateway saw any use within a recent number of days by searching the data
 * store for login audit events and for runtime license metrics. main creates the instance, whose
 * constructor defines the command options and then sets up Log4j in code. run either prints usage
 * or parses the arguments, and then apigwUsage works out the start date and asks checkAuditLogs
 * first, moving on to checkRuntime only when no login is found. Both checks search indexes named
 * after the tenant id from a fixed cloud properties file, falling back to "default", and the
 * verdict is only written to the log.
 */
package com.zallador.apigateway.utility.command.usage;

import com.zallador.apigateway.api.model.event.GatewayAuditlogEvent;
import com.zallador.apigateway.api.model.license.LicenseMetrics;
import com.zallador.apigateway.cloud.metering.utils.APIGConfigurations;
import com.zallador.apigateway.core.datastore.DataStoreSearchResult;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.apigateway.utility.command.exception.InvalidParameterException;
import com.zallador.apigateway.utility.command.exception.InvalidParameterValueException;
import com.zallador.apigateway.utility.command.exception.ParameterValueNotProvidedException;
import com.zallador.apigateway.utility.command.exception.ParametersMissingException;
import com.zallador.apigateway.utility.command.parameters.CommandLineParameter;
import com.zallador.apigateway.utility.command.parameters.CommandLineParameterParser;
import com.zallador.apigateway.utility.command.parameters.CommandLineUsagePrinter;
import com.zallador.apigateway.utility.command.parameters.ParameterRequisite;
import com.zallador.apigateway.utility.command.parameters.validator.DefaultParameterExistenceValidator;
import com.zallador.apigateway.utility.util.BackupAndRestoreUtil;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * The command line to check whether the APIGateway was used (logins or runtime
 * license usage) in the given number of days.
 */

public final class APIGatewayUsage {

    /**
     * Static and shared by every method, including main; it is assigned only by initializeLogger,
     * which points it at the root logger.
     */
    private static Logger logger = null;

    /**
     * Base directory for the log file; when the variable is unset the parent is null and the
     * relative path resolves against the working directory.
     */
    private static final String CURRENT_DIR = System.getenv("CURR_DIR");

    private List<CommandLineParameter> parameters;

    private CommandLineParameter days;

    private CommandLineParameter helpParameter;

    /**
     * Set by apigwUsage only to test that a client can be obtained; the two checks fetch their own
     * client from BackupAndRestoreUtil.
     */
    private ElasticsearchClient esClient;

    /**
     * Both appender names must match the appender references in initializeLogger and the removals
     * in main's finally block.
     */
    private static String consoleAppenderName = "stdout";

    private static String logAppenderName = "log";

    private static final String CLOUD_PATH = "/opt/zallador/IntegrationServer/instances/APIGateway/packages/WmAPIGateway/config/resources/cloud/apigcloud.properties";

    /**
     * Built once at class load from CLOUD_PATH; getTenantName reads the tenant id from it.
     */
    private static APIGConfigurations apigConfigurations = new APIGConfigurations(CLOUD_PATH);

    /**
     * Builds a configuration with two appenders on a root logger at ALL, so each appender
     * reference's level does the filtering: INFO and above goes to the console and only ERROR goes
     * to the file. For example, logger.info reaches the console only, logger.error reaches both,
     * and logger.debug reaches neither.
     */
    private static void initializeLogger() throws IOException {
        // Configure logging
        // Create a builder
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();

        // Create a console appender
        LayoutComponentBuilder consoleLayout = builder.newLayout("PatternLayout");
        // Console lines carry the bare message and a newline, with no timestamp or level.
        consoleLayout.addAttribute("pattern", "%m%n");
        AppenderComponentBuilder console = builder.newAppender(consoleAppenderName, "Console");
        console.add(consoleLayout);
        builder.add(console);

        // Create a file appender
        LayoutComponentBuilder fileLayout = builder.newLayout("PatternLayout");
        fileLayout.addAttribute("pattern", "%d{yyyy-MM-dd HH:mm:ss} - %m%n");
        // With CURR_DIR set to /x, entries go to /x/logs/apigw-usage.log.
        File logFile = new File(CURRENT_DIR, "logs/apigw-usage.log");
        AppenderComponentBuilder file = builder.newAppender(logAppenderName, "File");
        file.addAttribute("fileName", logFile.getAbsolutePath());
        file.add(fileLayout);
        builder.add(file);

        // Add appenders to the root logger
        RootLoggerComponentBuilder rootLoggerBuilder = builder.newRootLogger(Level.ALL)
                .add(builder.newAppenderRef(consoleAppenderName)
                        .addAttribute("level", Level.INFO))
                .add(builder.newAppenderRef(logAppenderName)
                        .addAttribute("level", Level.ERROR));
        builder.add(rootLoggerBuilder);

        // Initialize the configuration
        Configurator.initialize(builder.build());

        // Get the configured logger
        logger = LogManager.getRootLogger();
    }

    /**
     * Parameters are defined before logging is set up, so they exist whatever the logger setup
     * does.
     */
    private APIGatewayUsage() {
        initializeCommandLineParameters();
        try {
            initializeLogger();
        } catch (Exception e) {
            logger.warn("Warning: Cannot create log file for the execution of this command. " + e.getMessage()
                    + ". Proceeding with the command execution.");
        }
    }

    private void initializeCommandLineParameters() {
        // Optional option; apigwUsage later parses its value with Integer.parseInt.
        this.days = new CommandLineParameter("-days",
                "Specify the last no of days you want to check the usage.",
                ParameterRequisite.OPTIONAL,
                "<days>", "1", null);

        this.helpParameter = new CommandLineParameter("-help",
                "Prints the usage of this command.",
                ParameterRequisite.OPTIONAL,
                null,
                null,
                null);

        // Marks -help as a bare flag, so the parser expects no value after it.
        helpParameter.setHasNoValue(true);

        parameters = new ArrayList<>();
        parameters.add(this.days);
        parameters.add(this.helpParameter);
    }

    private void run(String[] args) throws Exception {

        String[] commandArgs = args;
        // With no arguments at all, or with -help anywhere in the list, only the usage text is
        // printed and the data store is never touched.
        if (commandArgs == null || commandArgs.length == 0 || Arrays.asList(commandArgs).contains(helpParameter.getParameterName())) {
            CommandLineUsagePrinter.printCommandUsage("apigw-usage.[bat|sh]", "This command can be used to check any APIGw usage login or runtime was there in given period of time.", parameters);
            return;
        }
        CommandLineParameterParser parser = new CommandLineParameterParser(commandArgs, parameters);
        try {
            // Missing or unknown parameters get the error plus the usage text; a missing or
            // invalid value gets only the error. Both are rethrown so main handles them.
            parser.parseAndValidateParameters(new DefaultParameterExistenceValidator());
        } catch (ParametersMissingException | InvalidParameterException e) {
            logger.error(e.getMessage());
            logger.info("");
            CommandLineUsagePrinter.printCommandUsage("apigw-usage.[bat|sh]", "This command can be used to check any APIGw usage login or runtime was there in given period of time.", parameters);
            throw e;
        } catch (ParameterValueNotProvidedException | InvalidParameterValueException e) {
            logger.error(e.getMessage());
            throw e;
        }
        apigwUsage();
    }

    private void apigwUsage() throws IOException {
        try {
            // A non-numeric value throws NumberFormatException, which the catch below logs as an
            // error. For example, days=7 on the 10th gives a fromDate of the 3rd.
            int days = Integer.parseInt(this.days.getParameterValue());
            LocalDate fromDate = LocalDate.now().minusDays(days);
            esClient = BackupAndRestoreUtil.getESClient();
            if (esClient != null) {
                // The || short-circuits, so the license query runs only when no login was found in
                // the window.
                if (checkAuditLogs(fromDate) || checkRuntime(fromDate)) {
                    // active
                    logger.info("The APIGateway is being used. No operation will be done.");
                } else {
                    // not used
                    logger.info("The APIGateway is not being used. The instance will be shutdown.");
                }
            } else {
                logger.error("Error occurred while establishing elastic search client.");
            }
        } catch (Exception e) {
            logger.error("Error occurred during the operation: " + e.getMessage());
            // Debug output is dropped by both appenders, so the stack trace is not shown under
            // this configuration.
            logger.debug(e);
        }
    }

    /**
     * Queries creationDate from local midnight at the start of fromDate until now, then scans the
     * returned audit events and returns true at the first message containing "logged in". With
     * days=1, the window starts at midnight yesterday in the system time zone.
     */
    private boolean checkAuditLogs(LocalDate fromDate) throws Exception {
        GatewayQuery.RangeQuery<GatewayAuditlogEvent> rangeQuery = (GatewayQuery.RangeQuery) ((GatewayQuery.RangeQuery.RangeQueryBuilder) new GatewayQuery.RangeQuery.RangeQueryBuilder()
                .withFrom(fromDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
                .withTo(System.currentTimeMillis())
                .withKey("creationDate")).build();
        GatewayQuery.RootQuery<GatewayAuditlogEvent> rootQuery = new GatewayQuery.RootQuery.RootQueryBuilder()
                .withQuery(rangeQuery).build();
        // The index name is gateway_<tenant>_audit, so with no tenant id it is
        // gateway_default_audit.
        DataStoreSearchResult resultSet = BackupAndRestoreUtil.getESClient().searchDocuments("gateway_" + getTenantName() + "_audit", "auditlogs",
                rootQuery, 100L, 10000, GatewayAuditlogEvent.class);
        // A null result, null entities or an empty list all count as no login.
        if (resultSet != null && resultSet.getEntities() != null && resultSet.getEntities().size() > 0) {
            for (Object e : resultSet.getEntities()) {
                GatewayAuditlogEvent event = (GatewayAuditlogEvent) e;
                // check if any login was done
                if (event.getMessage().contains("logged in"))
                    return true;
            }
        }
        return false;
    }

    /**
     * Uses the same creationDate window as checkAuditLogs but searches the license index,
     * returning true at the first metrics record whose total count is above zero.
     */
    private boolean checkRuntime(LocalDate fromDate) throws Exception {
        GatewayQuery.RangeQuery<LicenseMetrics> rangeQuery = (GatewayQuery.RangeQuery) ((GatewayQuery.RangeQuery.RangeQueryBuilder) new GatewayQuery.RangeQuery.RangeQueryBuilder()
                .withFrom(fromDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
                .withTo(System.currentTimeMillis())
                .withKey("creationDate")).build();
        GatewayQuery.RootQuery<LicenseMetrics> rootQuery = new GatewayQuery.RootQuery.RootQueryBuilder()
                .withQuery(rangeQuery).build();
        DataStoreSearchResult resultSet = BackupAndRestoreUtil.getESClient().searchDocuments("gateway_" + getTenantName() + "_license", "licenseMetrics",
                rootQuery, 100L, 10000, LicenseMetrics.class);
        if (resultSet != null && resultSet.getEntities() != null && resultSet.getEntities().size() > 0) {
            for (Object e : resultSet.getEntities()) {
                LicenseMetrics metrics = (LicenseMetrics) e;
                // check if any runtime usage was recorded
                if (metrics.getTotalCount() > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the configured tenant id, or "default" when the configuration or its tenant id is
     * null; the result forms the middle of each index name.
     */
    private String getTenantName() {
        String tenant = "default";
        if (apigConfigurations == null || apigConfigurations.getTenantId() == null) {
            return tenant;
        } else {
            return apigConfigurations.getTenantId();
        }
    }

    /**
     * A RuntimeException is logged only at debug, which neither appender writes, so it ends the
     * command silently. A checked exception has its message logged at error when the message is
     * non-empty.
     */
    public static void main(String[] args) {

        APIGatewayUsage usage;

        try {
            usage = new APIGatewayUsage();
            usage.run(args);
        } catch (RuntimeException re) {
            logger.debug("Command execution terminated.", re);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            if (errorMsg != null && !errorMsg.isEmpty()) {
                logger.error(errorMsg);
            }
            logger.debug("Error occurred during command execution.", e);
        } finally {
            // Runs on every outcome: closes the data store client, whose threads would keep the
            // process alive, and removes both appenders from the root logger configuration.
            BackupAndRestoreUtil.closeESClient();
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            Configuration config = ctx.getConfiguration();
            config.getRootLogger().removeAppender(consoleAppenderName);
            config.getRootLogger().removeAppender(logAppenderName);
        }
    }
}
