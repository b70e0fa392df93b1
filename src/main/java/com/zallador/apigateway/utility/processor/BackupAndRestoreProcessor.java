/*
 * Implements a command-line tool that backs up, restores, deletes, lists and reports on snapshots
 * of the gateway's Elasticsearch indices, rolls over aliased indices and opens indices. process
 * dispatches on the first one or two arguments, hands the remaining arguments to one handler
 * method, and ends the JVM with the static exitCode, which the handlers set as they go. Each
 * handler turns its flags into a map, picks the analytics data-store client when -analyticsDS is
 * present and the main Elasticsearch client otherwise, and delegates the real work to a shared
 * BackupAndRestoreHandler. The ESIndex enum turns a tenant and an index type into concrete index
 * names. Restore with -sync temporarily rewrites a socket timeout in a properties file on disk
 * around client creation.
 */
package com.zallador.apigateway.utility.processor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.datastore.GatewayDataStoreClient;
import com.zallador.apigateway.core.datastore.RestoreStatusInfo;
import com.zallador.apigateway.core.datastore.response.RolloverResponse;
import com.zallador.apigateway.core.datastore.response.SnapshotStatusResponse;
import com.zallador.apigateway.utility.command.CommandLineTasksUtility;
import com.zallador.apigateway.utility.dao.BackupAndRestoreFSRepository;
import com.zallador.apigateway.utility.dao.ListSnapshotResponse;
import com.zallador.apigateway.utility.handler.BackupAndRestoreHandler;
import com.zallador.apigateway.utility.initializer.APIGatewayUtilityStartup;
import com.zallador.apigateway.utility.util.BackupAndRestoreUtil;
import com.zallador.pg.utils.CollectionUtils;

import java.io.File;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.snapshots.SnapshotState;

/**
 * This class contains methods to implement the backup and restore of api gateway
 * data present in Elasticsearch
 *
 */
public class BackupAndRestoreProcessor implements IProcessor {
    // Backup Handler instance to be used to class level to access implementation
    // classes
    private static BackupAndRestoreHandler backupAndRestoreHandler = new BackupAndRestoreHandler();
    // Constants for the commands
    public static final String DEFAULT_REPO = "fs";
    public static final String DEFAULT_TENANT = "default";
    /**
     * Flag names as typed on the command line; each handler looks them up as keys in the map built
     * from its arguments, so changing a value here changes the accepted syntax.
     */
    public static final String BACKUP_NAME = "-name";
    public static final String ARG_INCLUDE = "-include";
    public static final String TENANT = "-tenant";

    public static final String INDICES = "-indices";

    public static final String APIGATEWAY = "gateway";
    public static final String UNDERSCORE = "_";

    public static final String GET_BACKUP_STATUS = "getBackupStatus";
    public static final String GET_RESTORE_STATUS = "getRestoreStatus";
    public static final String LIST_ALL_REPOS = "listAllRepos";
    public static final String LIST_ALL_BACKUPS = "listAllBackups";
    public static final String LIST = "list";
    public static final String STATUS = "status";

    public static final String BACKUP_STATUS = "-status";
    public static final String BACKUP_INPROGRESS = "running";
    public static final String BACKUP = "backup";
    public static final String PERFORM = "perform";
    public static final String OPEN_INDICES = "open_indices";

    public static final String RESTORE = "restore";
    public static final String DELETE = "delete";
    public static final String CREATE = "create";

    public static final String ALL_TENANTS = "allTenants";
    public static final String HYPHEN = "-";
    public static final String SYNC = "-sync";
    public static final String HELP_CMD_MSG = "Type -help for information on command options";
    public static final String REPO_NAME = "-repoName";
    private static final String SRC_TENANT = "-srcTenant";
    private static final String AGGREGATE = "-aggregate";
    private static final String RESTORE_CLUSTER_STATE = "-restoreClusterState";
    public static final String OLDER_THAN = "-olderThan";
    public static final String ROLLOVER = "rollover";
    public static final String TYPE = "-type";
    public static final String MAX_AGE = "-maxAge";
    public static final String MAX_DOCS = "-maxDocs";
    public static final String MAX_SIZE = "-maxSize";
    public static final String MAX_PRIMARY_SHARD_SIZE = "-maxPrimaryShardSize";
    public static final String DRY_RUN = "-dryRun";
    public static final String TARGET_INDEX_SUFFIX = "-targetIndexSuffix";
    public static final String INDEX = "index";
    public static final String VERBOSE = "-verbose";
    public static final String FORMAT = "-format";
    public static final String SKIP_CONFIRMATION = "-y";
    /**
     * Only whether this key maps to a non-null value matters: any value, even false, selects the
     * analytics data-store client in every handler.
     */
    public static final String ANALYTICSDS = "-analyticsDS";
    /**
     * Written to the socket timeout property while a restore with -sync creates its client; the
     * previous value is kept in ORIGINAL_TIMEOUT and written back afterwards.
     */
    private static final String ZERO_TIMEOUT = "0";

    /**
     * Set only by validateSyncFl during restore; being static, it keeps its value for the rest of
     * the run and also steers the timeout write-back in restoreBackup's catch block.
     */
    private static boolean IS_SYNC = false;
    /**
     * Last socket timeout read by getOriginalTimeoutValue; it stays null until that call, and a
     * null value makes updateESConfigSocketTimeout skip its write.
     */
    private static String ORIGINAL_TIMEOUT;
    /**
     * Process exit status handed to System.exit in process; 0 unless a handler changes it. Codes
     * set in this class are 1 for errors, 8 to 11 for backup status and 14 when rollover
     * conditions are not met.
     */
    public static int exitCode = 0;

    static Logger logger = LogManager.getLogger(BackupAndRestoreProcessor.class);

    /**
     * Method to process Backup/Restore command line arguments
     *
     */
    @Override
    public void process(final String[] args) {
        // Copies args into a list so each handler gets a subList from index 2; the first two words
        // name the command, and for one-word commands such as create the second word is skipped
        // unread. With fewer than two arguments, args[0], args[1] or subList throws and the catch
        // below sets exit code 1.
        try {
            ArrayList<String> arguments = new ArrayList<>();
            arguments.addAll(Arrays.asList(args));

            if (CREATE.equalsIgnoreCase(args[0])) {
                createBackup(arguments.subList(2, args.length));
            } else if (RESTORE.equalsIgnoreCase(args[0])) {
                restoreBackup(arguments.subList(2, args.length));
            } else if (DELETE.equalsIgnoreCase(args[0])) {
                deleteBackup(arguments.subList(2, args.length));
            } else if (LIST.equalsIgnoreCase(args[0])) {
                repoUtility(arguments.subList(2, args.length), LIST_ALL_BACKUPS);
            } else if (ROLLOVER.equalsIgnoreCase(args[0])) {
                rolloverIndex(arguments.subList(2, args.length));
            } else if (STATUS.equalsIgnoreCase(args[0]) && BACKUP.equalsIgnoreCase(args[1])) {
                repoUtility(arguments.subList(2, args.length), GET_BACKUP_STATUS);
            } else if (STATUS.equalsIgnoreCase(args[0]) && RESTORE.equalsIgnoreCase(args[1])) {
                repoUtility(arguments.subList(2, args.length), GET_RESTORE_STATUS);
            } else if ("performopen_indices".equals(args[0].concat(args[1]))) {
                openIndices(arguments.subList(2, args.length));
            } else {
                logger.error("Invalid command. " + HELP_CMD_MSG);
                System.out.println("\n Invalid command");
                System.out.println("\n" + HELP_CMD_MSG);
                exitCode = 1;
            }
        } catch (final Exception ex) {
            // Any exception a handler lets escape, including a NumberFormatException from a bad
            // -olderThan value, ends here with exit code 1.
            logger.error(ExceptionUtils.getStackTrace(ex));
            exitCode = 1;
        } finally {
            // Runs after every branch and after the catch, but not when a handler calls
            // System.exit itself, since that halts the JVM before this block is reached.
            closeESClient();
            logger.info("Exit code : " + exitCode);
            // The JVM ends here, so process never returns to its caller; exitCode is the only
            // result a caller of the tool sees.
            System.exit(exitCode);
        }
    }

    /**
     * Method to rollover index for analytics,trace,log and events
     * 
     * @param args args for rollover command
     */
    private void rolloverIndex(List<String> args) {
        logger.info("processing rollover index");
        HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);
        // A validation failure ends the JVM with status 1 straight away, bypassing process's
        // finally block.
        if (!validateRollOverArguments(cmdArgs)) {
            System.exit(1);
        }
        // Boolean.valueOf gives false for a missing flag or any text other than true in any letter
        // case, so only -dryRun true requests a dry run.
        boolean isDryRun = Boolean.valueOf(cmdArgs.get(DRY_RUN));
        GatewayDataStoreClient client;
        if (cmdArgs.get(ANALYTICSDS) != null) {
            client = BackupAndRestoreUtil.getAnalyticsDSClient();
        } else {
            client = BackupAndRestoreUtil.getESClient();
        }
        // The alias is gateway_<tenant>_<mapped type>; with tenant default and a type that
        // ALIAS_TYPE_MAP maps to log it is gateway_default_log, the same string
        // validateRollOverArguments already checked.
        String tenant = IProcessor.getTenantName(cmdArgs.get(TENANT));
        // construct Alias name for given type.
        String aliasName = APIGATEWAY + UNDERSCORE + tenant + UNDERSCORE
                + BackupAndRestoreUtil.ALIAS_TYPE_MAP.get(cmdArgs.get(TYPE));

        // Without a client nothing is attempted or printed, and the command ends with whatever
        // exitCode already holds.
        if (client != null) {
            RolloverResponse response;
            try {
                // The max-age, max-docs, max-size and primary-shard-size values are passed through
                // as the raw command-line strings; null means that condition was not given.
                response = client.rolloverIndex(aliasName, cmdArgs.get(MAX_AGE), cmdArgs.get(MAX_DOCS),
                        cmdArgs.get(MAX_SIZE), cmdArgs.get(MAX_PRIMARY_SHARD_SIZE), isDryRun,
                        cmdArgs.get(TARGET_INDEX_SUFFIX));

                // Three outcomes: a real rollover that happened gives 0; a real rollover that did
                // not happen gives 14 only when every reported condition came back false; a dry
                // run gives 0 whatever the conditions said.
                if (!isDryRun && response.getRolledOver()) {
                    System.out.println("Rollover is completed successfully");
                    exitCode = 0;
                } else if (!isDryRun && !response.getRolledOver()) {
                    // all given conditions were evaluated as not met
                    Set<Boolean> values = new HashSet<>(response.getConditions().values());
                    // Collapsing the condition results into a set: exactly {false} means every
                    // condition failed, while a mix such as {true, false} or an empty map leaves
                    // exitCode unchanged.
                    if (values.size() == 1 && values.contains(false)) {
                        System.out.println("Unable to roll over due to given conditions not met.");
                        exitCode = 14;
                    }

                } else {
                    System.out.println("Dry run executed successfully.");
                    exitCode = 0;
                }
                System.out.println("Old Index: " + response.getOldIndex());
                System.out.println("New Index: " + response.getNewIndex());
                System.out.println("Rolled over: " + response.getRolledOver());
                System.out.println("Dry Run: " + response.getDryRun());
                // Arrays.asList wraps the whole conditions map as one element, so this line prints
                // the map inside square brackets.
                System.out.println("Conditions: " + Arrays.asList(response.getConditions()));
                logger.debug("Response:" + response.toString());
                logger.debug("Exit code:" + exitCode);
            } catch (Exception e) {
                // Any exception from the rollover call or from reading its response is shown on
                // the console and logged with its trace, and sets exit code 1.
                System.out.println("\nUnable to roll over.");
                System.out.println(e.getMessage());
                logger.error("Exception thrown while processing rollover" + ExceptionUtils.getStackTrace(e));
                exitCode = 1;
            }
        }

    }

    /**
     * 
     * @param cmdArgs contain all arguments passed to backup and restore tool.
     * @return boolean value whether validation success or not
     */
    public boolean validateRollOverArguments(HashMap<String, String> cmdArgs) {
        // Returns false after printing the reason when -type is missing or empty, when the alias
        // built from it is not among the names listed by the analytics, log, audit or trace
        // entries of ESIndex, or when -maxDocs is not an integer.
        String tenant = IProcessor.getTenantName(cmdArgs.get(TENANT));
        if (cmdArgs.get(TYPE) == null || cmdArgs.get(TYPE).isEmpty()) {
            logger.error("Error: -type is mandatory");
            System.out.println("\n Error: Type is mandatory. " + HELP_CMD_MSG);
            return false;
        } else {
            // construct Alias name for target index .
            String aliasName = APIGATEWAY + UNDERSCORE + tenant + UNDERSCORE
                    + BackupAndRestoreUtil.ALIAS_TYPE_MAP.get(cmdArgs.get(TYPE));
            // The alias must equal one listed name exactly: with tenant default, a mapped suffix
            // of log passes as gateway_default_log and analytics_errorevents would pass as
            // gateway_default_analytics_errorevents, while a plain analytics suffix matches
            // nothing. Names from assets, cache, dashboard and quotaaccumulator are not consulted.
            if (!ESIndex.analytics.listAllIndices(tenant).collect(Collectors.toList()).contains(aliasName)
                    && !ESIndex.log.listAllIndices(tenant).collect(Collectors.toList()).contains(aliasName)
                    && !ESIndex.audit.listAllIndices(tenant).collect(Collectors.toList()).contains(aliasName)
                    && !ESIndex.trace.listAllIndices(tenant).collect(Collectors.toList()).contains(aliasName)) {
                logger.error("Validation failed for given type to roll over. Type: " + cmdArgs.get(TYPE));
                System.out.println("\n Invalid type. Rollover is supported for only events, trace and log type indices");
                return false;
            }
            try {
                // The parse only tests the value: -maxDocs 1000 passes, while 1k or a number
                // beyond the int range throws and fails validation.
                if (cmdArgs.get(MAX_DOCS) != null) {
                    Integer.parseInt(cmdArgs.get(MAX_DOCS));
                }
                if (cmdArgs.get(DRY_RUN) != null) {
                    Boolean.valueOf(cmdArgs.get(DRY_RUN));
                }
            } catch (Exception e) {
                logger.error("Validation failed for arguments : " + Arrays.asList(cmdArgs));
                System.out.println("\n Invalid arguments");
                return false;
            }
        }
        return true;
    }

    /**
     * Method to open indices
     * 
     * @param args command arguments
     */
    private void openIndices(List<String> args) {

        // A null map from the argument parser stops the command here, leaving exitCode unchanged.
        HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);
        if (cmdArgs == null)
            return;

        GatewayDataStoreClient client;
        if (cmdArgs.get(ANALYTICSDS) != null) {
            client = BackupAndRestoreUtil.getAnalyticsDSClient();
        } else {
            client = BackupAndRestoreUtil.getESClient();
        }

        if (client != null) {
            BackupAndRestoreFSRepository fsRepo = new BackupAndRestoreFSRepository();
            try {
                // All work is delegated to the file-system repository helper with the resolved
                // tenant; any exception it throws is reported and sets exit code 1, otherwise the
                // success message is printed.
                fsRepo.openIndices(client, IProcessor.getTenantName(cmdArgs.get(TENANT)));
                System.out.println("\n  Open indices process is completed successfully");
                logger.info("Open indices process is completed successfully");
            } catch (Exception e) {
                logger.error("Exception thrown for open index. Error message: " + ExceptionUtils.getStackTrace(e));
                System.out.println("\n Unable to complete the open indices process");
                exitCode = 1;
            }
        }

    }

    /**
     * Method to restore the backup file
     *
     * @param args cmd args for the restore command
     */
    public void restoreBackup(final List<String> args) {
        // Starts as the main Elasticsearch timeout key and is switched to the analytics key in the
        // -analyticsDS branch; the catch block uses the key it holds to choose the matching config
        // file.
        String property = "pg.gateway.elasticsearch.http.socketTimeout";
        try {
            HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);

            if (cmdArgs == null) {
                return;
            }

            String backupFileName = cmdArgs.get(BACKUP_NAME);
            // A missing or empty -name ends the JVM with status 1 at once, skipping process's
            // finally block.
            if (CollectionUtils.eitherNullOrEmpty(backupFileName)) {
                logger.error("\nThe -name parameter is required. Please provide a non-empty value for it.");
                System.out.println("\nThe -name parameter is required. Please provide a non-empty value for it.");
                System.out.println("\n" + HELP_CMD_MSG);
                System.exit(1);
            }

            String tenantName = IProcessor.getTenantName(cmdArgs.get(TENANT));
            // The tenant returned by IProcessor.getTenantName must be non-empty; otherwise the run
            // ends here with status 1.
            if (CollectionUtils.eitherNullOrEmpty(tenantName)) {
                logger.error(
                        "\nThe value of the -tenant parameter could not be determined from the configuration files. "
                                + "Please provide the value for the parameter.");
                System.out.println(
                        "\nThe value of the -tenant parameter could not be determined from the configuration files. "
                                + "Please provide the value for the parameter.");
                System.out.println("\n" + HELP_CMD_MSG);
                System.exit(1);
            }

            // The repository name is resolved from the tenant getTenantName returned, whereas
            // delete and the list and status commands pass the raw -tenant value.
            String repoName = IProcessor.getRepoName(tenantName, cmdArgs.get(REPO_NAME));
            // -srcTenant is passed to the handler unchanged and may be null.
            String srcTenantName = cmdArgs.get(SRC_TENANT);

            List<ESIndex> indexTypesToRestore = null;
            // Each of these flags must be exactly true or false when given; getArgumentValue ends
            // the run otherwise, and an absent flag reads as false.
            boolean isAggregate = getArgumentValue(AGGREGATE, cmdArgs.get(AGGREGATE));
            boolean isSync = getArgumentValue(SYNC, cmdArgs.get(SYNC));
            boolean canRestoreClusterState = getArgumentValue(RESTORE_CLUSTER_STATE,
                    cmdArgs.get(RESTORE_CLUSTER_STATE));

            BackupAndRestoreUtil.checkDebugFlag(cmdArgs);
            // -sync is checked a second time here, and this call is what sets the static IS_SYNC
            // that drives the timeout rewrite below.
            if (!validateSyncFl(cmdArgs)) {
                return;
            }
            GatewayDataStoreClient client;
            if (cmdArgs.get(ANALYTICSDS) != null) {
                // For the analytics store the index types are computed only when -include is
                // given; without it indexTypesToRestore stays null for the handler.
                if (cmdArgs.get(ARG_INCLUDE) != null) {
                    indexTypesToRestore = getIndexTypesToRestore(cmdArgs.get(ARG_INCLUDE), true);
                }

                // Order matters: read and save the current timeout, write 0 to the analytics
                // properties file, create the client, then write the saved value back, so the file
                // holds 0 only around client creation.
                property = "apigw.analytics.ds.http.socketTimeout";
                if (IS_SYNC) {
                    // Get original Timeout for Analytics
                    getOriginalTimeoutValue(getAnalyticsDSConfigPath(), property);
                    // Setting 0 for updating socket timeout
                    updateESConfigSocketTimeout(ZERO_TIMEOUT, getAnalyticsDSConfigPath(), property);
                }

                client = BackupAndRestoreUtil.getAnalyticsDSClient();

                if (IS_SYNC) {
                    // Set back orignal timeout value
                    updateESConfigSocketTimeout(ORIGINAL_TIMEOUT, getAnalyticsDSConfigPath(), property);
                }
            } else {
                // For the main store a missing -include still yields a list, holding only assets,
                // as getIndexTypesToRestore's default.
                indexTypesToRestore = getIndexTypesToRestore(cmdArgs.get(ARG_INCLUDE), false);

                if (IS_SYNC) {
                    // Get original Timeout
                    getOriginalTimeoutValue(getESConfigPath(), property);

                    // Setting 0 for updating socket timeout
                    updateESConfigSocketTimeout(ZERO_TIMEOUT, property);
                }

                // Default behaviour
                client = BackupAndRestoreUtil.getESClient();
                if (IS_SYNC) {
                    // Set back orignal timeout value
                    updateESConfigSocketTimeout(ORIGINAL_TIMEOUT, property);
                }
            }

            // A true result from the handler leaves exitCode as it was; false sets 1.
            if (client != null) {
                boolean isRestoreSuccessful = false;
                if (cmdArgs.get(ANALYTICSDS) != null) {
                    isRestoreSuccessful = backupAndRestoreHandler.restoreBackupAnalyticsDS(client, repoName,
                            backupFileName, tenantName, srcTenantName, indexTypesToRestore, isAggregate, isSync,
                            canRestoreClusterState);
                } else {
                    isRestoreSuccessful = backupAndRestoreHandler.restoreBackup(client, repoName, backupFileName,
                            tenantName, srcTenantName, indexTypesToRestore, isAggregate, isSync,
                            canRestoreClusterState);
                }
                if (!isRestoreSuccessful) {
                    logger.error("Restore failed to process.");
                    exitCode = 1;
                }
            } else {
                // Without a client the command ends with the current exitCode, and the reason is
                // printed only in debug mode.
                if (APIGatewayUtilityStartup.DEBUG) {
                    logger.error(
                            "Could not obtain the client to connect to elasticsearch. Hence the command execution cannot proceed further.");
                    System.out.println(
                            "Could not obtain the client to connect to elasticsearch. Hence the command execution cannot proceed further.");
                }
            }

        } catch (Exception e) {
            // In case of any exception we need to set back orignal timeout value
            if (IS_SYNC) {
                // Set back orignal timeout value
                updateESConfigSocketTimeout(ORIGINAL_TIMEOUT, "apigw.analytics.ds.http.socketTimeout".equals(property)
                        ? getAnalyticsDSConfigPath() : getESConfigPath(), property);
            }
            // The write-back just above targets whichever file matches the key in property; if the
            // failure came before the timeout was read, ORIGINAL_TIMEOUT is still null and that
            // write is skipped.
            exitCode = 1;
            logger.error("An error occurred during the execution of the 'restore backup' command.");
            System.out.println("An error occurred during the execution of the 'restore backup' command.");
            // Uses the commons-lang ExceptionUtils by its full name, because the imported
            // ExceptionUtils is the commons-lang3 class of the same simple name.
            logger.error("Error Message: " + org.apache.commons.lang.exception.ExceptionUtils.getMessage(e));
            System.out.println("Error Message: " + org.apache.commons.lang.exception.ExceptionUtils.getMessage(e));
            if (APIGatewayUtilityStartup.DEBUG) {
                logger.error(org.apache.commons.lang.exception.ExceptionUtils.getStackTrace(e));
                System.out.println(org.apache.commons.lang.exception.ExceptionUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Validates a boolean flag strictly: null or empty returns false, true and false return
     * themselves, and anything else, including TRUE or yes, prints the valid values and ends the
     * JVM with status 1.
     */
    private boolean getArgumentValue(String argName, String argValue) {
        if (CollectionUtils.neitherNullNorEmpty(argValue)) {
            if (!("true".equals(argValue) || "false".equals(argValue))) {
                System.out.println("\nInvalid value '" + argValue + "' provided for the " + argName
                        + " argument. Valid values are either 'true' or 'false'");
                System.out.println("\n" + HELP_CMD_MSG);
                System.exit(1);
            }
        }
        return Boolean.valueOf(argValue);
    }

    /**
     * Turns the -include text into ESIndex constants, or supplies defaults when it is null or
     * empty: six types for the analytics store, otherwise only assets.
     */
    private List<ESIndex> getIndexTypesToRestore(String indexType, boolean isAnalyticsDS) {
        if (CollectionUtils.neitherNullNorEmpty(indexType)) {
            List<String> commaSeparatedTypes = new ArrayList<>();
            if (indexType.contains(",")) {
                String[] split = indexType.split(",");
                // Empty pieces are dropped, so log,,trace is accepted, but spaces are kept, so in
                // log, trace the piece " trace" stays unmatched and is reported invalid.
                commaSeparatedTypes.addAll(Arrays.stream(split).filter(CollectionUtils::neitherNullNorEmpty)
                        .collect(Collectors.toList()));
            } else {
                commaSeparatedTypes.add(indexType);
            }

            List<ESIndex> indexTypes = new ArrayList<>();
            ESIndex[] esIndices = ESIndex.values();
            // Matching is exact and case-sensitive against the enum names, and the result follows
            // enum declaration order rather than input order: trace,analytics yields [analytics,
            // trace]. Each match removes one occurrence, so a repeated type such as log,log leaves
            // one log behind, which is then reported invalid.
            for (int i = 0; i < esIndices.length; i++) {
                if (commaSeparatedTypes.contains(esIndices[i].toString())) {
                    indexTypes.add(esIndices[i]);
                    commaSeparatedTypes.remove(esIndices[i].toString());
                }
            }
            // Leftover names end the JVM with status 1; the printed list of valid values omits
            // dashboard, although dashboard itself is still matched above.
            if (!commaSeparatedTypes.isEmpty()) {
                System.out.println(
                        "\nInvalid values provided for the -include parameter: " + StringUtils.join(commaSeparatedTypes, ","));
                System.out.println("Valid values are: "
                        + Arrays.stream(ESIndex.values()).filter(t -> !t.equals(ESIndex.dashboard)).collect(Collectors.toList())
                                .toString());
                System.exit(1);
            }
            return indexTypes;
        } else {
            List<ESIndex> indexTypes = new ArrayList<>();
            if (isAnalyticsDS) {
                indexTypes.add(ESIndex.analytics);
                indexTypes.add(ESIndex.dashboard);
                indexTypes.add(ESIndex.audit);
                indexTypes.add(ESIndex.cache);
                indexTypes.add(ESIndex.log);
                indexTypes.add(ESIndex.trace);
            } else {
                indexTypes.add(ESIndex.assets);
            }
            return indexTypes;
        }
    }

    /**
     * Returns true when -sync is absent, leaving IS_SYNC as it was. When present, the value must
     * be exactly true or false; an empty or null value, which getArgumentValue let through as
     * false, fails here and sets exit code 1.
     */
    private boolean validateSyncFl(HashMap<String, String> cmdArgs) {
        if (cmdArgs != null && cmdArgs.containsKey(SYNC)) {
            logger.warn(
                    "sync option is deprecated. Use 'status restore' option to get the status of restore process instead");
            System.out.println(
                    "sync option is deprecated. Use 'status restore' option to get the status of restore process instead");

            if (!checkSyncFlag(cmdArgs.get(SYNC))) {
                exitCode = 1;
                return false;
            }
            IS_SYNC = Boolean.parseBoolean(cmdArgs.get(SYNC));
        }
        return true;
    }

    /**
     * Loads the properties file with commons-configuration, reads the property as text, stores it
     * in ORIGINAL_TIMEOUT and returns it. A missing or empty property, or a file that cannot be
     * loaded, ends the JVM with status 1, so restoreBackup does not reach the zero write without a
     * saved value.
     */
    protected String getOriginalTimeoutValue(String configPath, String property) {

        try {
            PropertiesConfiguration conf = new PropertiesConfiguration(configPath);
            // Objects.toString maps an absent property to null rather than the text null, which
            // the check below relies on.
            String timeout = Objects.toString(conf.getProperty(property), null);

            if (timeout == null || timeout.isEmpty()) {
                System.out.println("Missing socket timeout configuration for elastic search");
                System.exit(1);
            }

            ORIGINAL_TIMEOUT = timeout;
            return timeout;

        } catch (ConfigurationException e) {
            System.out.println("An error occurred while getting ES timeout configuration.");
            System.out.println("Error Message: " + ExceptionUtils.getMessage(e));
            if (APIGatewayUtilityStartup.DEBUG) {
                System.out.println(ExceptionUtils.getStackTrace(e));
            }
            System.exit(1);
        }
        return null;

    }

    /**
     * Builds <dir>/config/resources/elasticsearch/config.properties, where <dir> is what
     * navigateNLevelsUp returns for the absolute CURRENT_DIR with a count of 2.
     */
    public String getESConfigPath() {
        String esConfigPath = CommandLineTasksUtility
                .navigateNLevelsUp(Paths.get(APIGatewayUtilityStartup.CURRENT_DIR).toAbsolutePath(), 2) + File.separator
                + "config/resources/elasticsearch/config.properties";
        return esConfigPath;
    }

    /**
     * Same base directory as getESConfigPath but naming analyticsds.properties; restoreBackup
     * reads and writes the analytics timeout key in this file.
     */
    public String getAnalyticsDSConfigPath() {
        String esConfigPath = CommandLineTasksUtility
                .navigateNLevelsUp(Paths.get(APIGatewayUtilityStartup.CURRENT_DIR).toAbsolutePath(), 2) + File.separator
                + "config/resources/elasticsearch/analyticsds.properties";
        return esConfigPath;
    }

    /**
     * Shortcut that always writes to the main Elasticsearch config file; the analytics timeout has
     * to go through the three-argument form with getAnalyticsDSConfigPath.
     */
    public void updateESConfigSocketTimeout(String milliseconds, String property) {
        String configPath = getESConfigPath();
        updateESConfigSocketTimeout(milliseconds, configPath, property);
    }

    /**
     * Loads the file, sets the one property and saves the whole file back. A null or empty value,
     * as when ORIGINAL_TIMEOUT was never read, makes this a no-op. Load or save errors are
     * printed, not thrown, so a failed write-back does not stop the restore.
     */
    public void updateESConfigSocketTimeout(String milliseconds, String configPath, String property) {
        // Nothing to update when no value is provided.
        if (milliseconds == null || milliseconds.isEmpty()) {
            return;
        }
        PropertiesConfiguration conf;
        try {
            conf = new PropertiesConfiguration(configPath);
            conf.setProperty(property, milliseconds);
            conf.save();
        } catch (ConfigurationException e) {
            System.out.println("An error occurred during updateESConfigSocketTimeout.");
            System.out.println("Error Message: " + ExceptionUtils.getMessage(e));
            if (APIGatewayUtilityStartup.DEBUG) {
                System.out.println(ExceptionUtils.getStackTrace(e));
                if (ORIGINAL_TIMEOUT != null) {
                    System.out.println("Verify whether timeout is properly configured for Elastic search."
                            + " Original value: " + ORIGINAL_TIMEOUT + " Trying to update value : " + milliseconds);
                }
            }
        }
    }

    /**
     * Case-sensitive: only the exact strings true and false pass, so True or null prints the
     * invalid-command message and returns false, after which callers set exit code 1.
     */
    private boolean checkSyncFlag(String sync) {
        if (!"true".equals(sync) && !"false".equals(sync)) {
            logger.error("Invalid value provided for sync");
            System.out.println("\n Invalid command");
            System.out.println("\n" + HELP_CMD_MSG);
            return false;
        }
        return true;
    }

    /**
     * Method to create the backup of a specific tenant or all tenants
     *
     * @param args cmd args for the create command
     */
    public void createBackup(final List<String> args) {
        HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);
        if (cmdArgs == null)
            return;

        BackupAndRestoreUtil.checkDebugFlag(cmdArgs);
        // The raw -sync text is kept: null means the flag was absent and becomes false below,
        // while a present flag must pass checkSyncFlag first.
        String sync = cmdArgs.get(SYNC);
        GatewayDataStoreClient client;
        if (cmdArgs.get(ANALYTICSDS) != null) {
            client = BackupAndRestoreUtil.getAnalyticsDSClient();
        } else {
            client = BackupAndRestoreUtil.getESClient();
        }
        // Without a client nothing happens and exitCode keeps its value.
        if (client != null) {
            if (sync != null) {
                logger.warn(
                        "sync option is deprecated. Use 'status backup' option to get the status of backup process instead");
                System.out.println(
                        "sync option is deprecated. Use 'status backup' option to get the status of backup process instead");
                if (!checkSyncFlag(sync)) {
                    exitCode = 1;
                    return;
                }
            } else {
                sync = Boolean.toString(false);
            }
            boolean syncBackup = Boolean.parseBoolean(sync);
            try {
                // All fields come from one instant. getMonth() yields an enum name such as MARCH,
                // which toLowerCase below turns into march to satisfy the lower-case name check.
                LocalDateTime now = LocalDateTime.now();
                String time = now.getYear() + "-" + now.getMonth() + "-"
                        + now.getDayOfMonth() + "-" + now.getHour() + "-"
                        + now.getMinute() + "-" + now.getSecond() + "-"
                        + now.getNano();
                String esType = cmdArgs.get(ARG_INCLUDE);
                String tenant = IProcessor.getTenantName(cmdArgs.get(TENANT));
                String repoName = IProcessor.getRepoName(tenant, cmdArgs.get(REPO_NAME));
                // A default name has the form
                // <tenant>-<year>-<month>-<day>-<hour>-<minute>-<second>-<nano> with unpadded
                // numbers; only the time part is lower-cased, so a tenant name containing capitals
                // still fails the check below.
                String backupName = cmdArgs.get(BACKUP_NAME) == null ? tenant + HYPHEN + time.toLowerCase()
                        : cmdArgs.get(BACKUP_NAME);
                // The lower-case rule covers a name given with -name too, and stops the command
                // with exit code 1 before any backup call is made.
                if (BackupAndRestoreUtil.checkStrContainsUpperCase(backupName)) {
                    logger.error("The backup file name must be specified in lower case");
                    System.out.println("\n The backup file name must be specified in lower case");

                    exitCode = 1;
                    return;
                }

                logger.debug("Create backup for: Tenant: " + tenant + ", repoName: " + repoName + ", backupName: "
                        + backupName + ", Repo: fs" + ", syncBackup: " + syncBackup);
                // Three ways to choose indices: -include expands index types through
                // getIndicesToBackup; the tenant allTenants passes null indices to the handler;
                // otherwise -indices is split on commas or the default gateway index names for the
                // tenant are used.
                if (esType != null) {
                    if (esType != null) {
                        // An empty -include value yields an empty list, and so an empty array
                        // reaches the handler.
                        List<String> list = getIndicesToBackup(esType, tenant);
                        String[] indices = list.stream().toArray(String[]::new);
                        if (!backupAndRestoreHandler.createBackup(client, repoName, backupName, indices, DEFAULT_REPO,
                                syncBackup)) {
                            exitCode = 1;
                        }
                    } else {
                        System.out.println("\n Invalid command");
                        System.out.println("\n" + HELP_CMD_MSG);
                        exitCode = 1;
                    }
                    return;
                } else {
                    if (ALL_TENANTS.equals(tenant)) {
                        if (!backupAndRestoreHandler.createBackup(client, repoName, backupName, null, DEFAULT_REPO,
                                syncBackup)) {
                            logger.error("Backup not created.");
                            exitCode = 1;
                        }
                    } else {
                        // Default behaviour, If indices param is not specified - All indices related to
                        // APIGW should be included
                        String[] indices = null;
                        if (cmdArgs.get(ANALYTICSDS) != null) {
                            // -indices is split on commas exactly as given, without trimming and
                            // without checking the names against ESIndex.
                            indices = cmdArgs.get(INDICES) != null ? cmdArgs.get(INDICES).split(",")
                                    : getAPIGatewayIndexes(tenant, true);
                        } else {
                            indices = cmdArgs.get(INDICES) != null ? cmdArgs.get(INDICES).split(",")
                                    : getAPIGatewayIndexes(tenant, false);
                        }
                        if (!backupAndRestoreHandler.createBackup(client, repoName, backupName, indices, DEFAULT_REPO,
                                syncBackup)) {
                            logger.error("Backup not created.");
                            exitCode = 1;
                        }
                    }
                }
            } catch (Exception ex) {
                // Failures while naming or creating the backup are logged with the full trace but
                // shown to the user only as a short message, with exit code 1.
                logger.error("Unable to create backup. Error: " + ExceptionUtils.getStackTrace(ex));
                System.out.println("Unable to create backup");
                exitCode = 1;
            }
        }
    }

    /**
     * Prepares the list of indices to backup
     * 
     * @param indexType
     * @param tenant
     * @return list
     */
    protected List<String> getIndicesToBackup(final String indexType, final String tenant) {
        // Expands each named type into its concrete index names for the tenant, in enum order:
        // with tenant default, log,audit gives gateway_default_audit_auditlogs and then
        // gateway_default_log. A null or empty type returns an empty list, and unknown names end
        // the JVM with status 1; splitting, matching and the valid-values message work as in
        // getIndexTypesToRestore.
        List<String> indices = new ArrayList<>();
        if (CollectionUtils.neitherNullNorEmpty(indexType)) {
            List<String> commaSeparatedTypes = new ArrayList<>();
            if (indexType.contains(",")) {
                String[] split = indexType.split(",");
                commaSeparatedTypes.addAll(Arrays.stream(split).filter(CollectionUtils::neitherNullNorEmpty)
                        .collect(Collectors.toList()));
            } else {
                commaSeparatedTypes.add(indexType);
            }
            ESIndex[] esIndices = ESIndex.values();
            for (int i = 0; i < esIndices.length; i++) {
                if (commaSeparatedTypes.contains(esIndices[i].toString())) {
                    // A null or empty tenant puts * in the tenant position of each name, such as
                    // gateway_*_log.
                    indices.addAll(esIndices[i].listAllIndices(tenant).collect(Collectors.toList()));
                    commaSeparatedTypes.remove(esIndices[i].toString());
                }
            }
            if (!commaSeparatedTypes.isEmpty()) {
                System.out.println(
                        "\nInvalid values provided for the -include parameter: " + StringUtils.join(commaSeparatedTypes, ","));
                System.out.println("Valid values are: " + Arrays.stream(ESIndex.values())
                        .filter(t -> !t.equals(ESIndex.dashboard)).collect(Collectors.toList()).toString());
                System.exit(1);
            }
        }
        return indices;
    }

    /**
     * Compile the list of APIGW indexes
     * 
     * @param tenant
     * @param isAnalyticsDataBackup
     * @return
     */
    private String[] getAPIGatewayIndexes(final String tenant, boolean isAnalyticsDataBackup) {
        // Main-store backups cover only the assets names; analytics-store backups cover analytics,
        // dashboard, audit, cache, log and trace, in that order, the same six types
        // getIndexTypesToRestore defaults to for restore.
        List<String> indices = new ArrayList<>();
        if (!isAnalyticsDataBackup) {
            // ESIndex.valueOf of a constant's own name returns that same constant, so each of
            // these lines simply adds that constant's listAllIndices for the tenant.
            indices.addAll(ESIndex.valueOf(ESIndex.assets.name()).listAllIndices(tenant).collect(Collectors.toList()));
        } else {
            indices
                    .addAll(ESIndex.valueOf(ESIndex.analytics.name()).listAllIndices(tenant).collect(Collectors.toList()));
            indices
                    .addAll(ESIndex.valueOf(ESIndex.dashboard.name()).listAllIndices(tenant).collect(Collectors.toList()));
            indices.addAll(ESIndex.valueOf(ESIndex.audit.name()).listAllIndices(tenant).collect(Collectors.toList()));
            indices.addAll(ESIndex.valueOf(ESIndex.cache.name()).listAllIndices(tenant).collect(Collectors.toList()));
            indices.addAll(ESIndex.valueOf(ESIndex.log.name()).listAllIndices(tenant).collect(Collectors.toList()));
            indices.addAll(ESIndex.valueOf(ESIndex.trace.name()).listAllIndices(tenant).collect(Collectors.toList()));
        }
        return indices.toArray(new String[0]);
    }

    /**
     * Method to delete a backup file
     *
     * @param args cmd args for the delete command
     */
    public void deleteBackup(final List<String> args) {
        HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);
        if (cmdArgs == null)
            return;

        // The repository name comes from the raw -tenant value, which may be null here, rather
        // than from the tenant resolved by getTenantName as in create and restore.
        String repoName = IProcessor.getRepoName(cmdArgs.get(TENANT), cmdArgs.get(REPO_NAME));
        BackupAndRestoreUtil.checkDebugFlag(cmdArgs);
        GatewayDataStoreClient client;

        if (cmdArgs.get(ANALYTICSDS) != null) {
            client = BackupAndRestoreUtil.getAnalyticsDSClient();
        } else {
            client = BackupAndRestoreUtil.getESClient();
        }

        if (client != null) {
            // Every d is stripped before parsing, so 30d and 30 both give 30; other text throws
            // NumberFormatException, which reaches process and ends the run with status 1.
            Integer olderThan = cmdArgs.get(OLDER_THAN) != null
                    ? Integer.valueOf(cmdArgs.get(OLDER_THAN).replace("d", ""))
                    : null;

            // Boolean.valueOf treats only true, in any letter case, as true; an absent -y or any
            // other value gives false.
            boolean skipConfirmation = cmdArgs.get(SKIP_CONFIRMATION) != null
                    ? Boolean.valueOf(cmdArgs.get(SKIP_CONFIRMATION))
                    : false;

            // At least one of -name or -olderThan is required; when both are given both are passed
            // to the handler.
            if (cmdArgs.get(BACKUP_NAME) == null && olderThan == null) {
                System.out.println("\n Invalid command");
                System.out.println("\n" + HELP_CMD_MSG);
                exitCode = 1;
            } else {
                // A failed delete already set 13 in the handler; a missing backup or repository left 0.
                if (!backupAndRestoreHandler.deleteBackup(client, repoName, cmdArgs.get(BACKUP_NAME), olderThan,
                        skipConfirmation) && exitCode == 0) {
                    exitCode = 1;
                }
            }
        }
    }

    /**
     * Method to list backup files/List the status of backup/restore process
     *
     * @param args cmd args for the command
     * @param action the action to perform
     */
    private void repoUtility(final List<String> args, final String action) {
        // Serves list, status backup and status restore, with action choosing the branch; the
        // client and repository name are chosen as in deleteBackup, from the raw -tenant value.
        HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);
        if (cmdArgs == null)
            return;

        GatewayDataStoreClient client;

        if (cmdArgs.get(ANALYTICSDS) != null) {
            client = BackupAndRestoreUtil.getAnalyticsDSClient();
        } else {
            client = BackupAndRestoreUtil.getESClient();
        }

        if (client != null) {
            BackupAndRestoreUtil.checkDebugFlag(cmdArgs);
            String backupName = cmdArgs.get(BACKUP_NAME);
            String backupStatus = cmdArgs.get(BACKUP_STATUS);

            String repoName = IProcessor.getRepoName(cmdArgs.get(TENANT), cmdArgs.get(REPO_NAME));
            if (LIST_ALL_BACKUPS.equals(action)) {
                // A -status of running, in any letter case, prints running backups by name only
                // and returns without the verbose or JSON formatting the other two listings get.
                if (backupStatus != null && BACKUP_INPROGRESS.equalsIgnoreCase(backupStatus)) {
                    List<String> backups = backupAndRestoreHandler.listRepoRunningBackups(client, repoName);

                    if (backups == null || backups.isEmpty()) {
                        System.out.println("\n No backups are in progress right now");
                    } else {
                        System.out.println("\n Below Backup files are in progress and yet to complete:");
                        backups.stream().forEach(backup -> System.out.println(backup));
                    }

                    return;
                } else if (backupStatus != null) {
                    // Any other -status value is passed to the handler as a filter, and the
                    // matches are printed by printListBackup.
                    List<ListSnapshotResponse> backups = backupAndRestoreHandler.listBackupsBasedOnStatus(client,
                            repoName, backupStatus);
                    printListBackup(backups, cmdArgs, repoName);
                } else {
                    List<ListSnapshotResponse> backups = backupAndRestoreHandler.listBackupFiles(client, repoName);
                    printListBackup(backups, cmdArgs, repoName);
                }
            } else if (GET_BACKUP_STATUS.equals(action)) {
                // -name is required; without it the usage hint is printed, exit code 1 is set and
                // no status call is made.
                if (backupName != null) {
                    SnapshotStatusResponse status = backupAndRestoreHandler.snapshotStatus(client, repoName, backupName);
                    printBackupStatus(cmdArgs, status, backupName);
                    // printBackupStatus prints nothing for a null status, so exit code 11 from
                    // setExitCodeForBackupStatus is then the only sign that no status came back.
                    setExitCodeForBackupStatus(status != null ? status.getStatus() : null);
                } else {
                    System.out.println("\n Invalid command");
                    System.out.println("\n" + HELP_CMD_MSG);
                    exitCode = 1;
                }
            } else if (GET_RESTORE_STATUS.equals(action)) {
                if (backupName != null) {
                    // Unlike status backup, this branch leaves exitCode unchanged whatever the
                    // restore state is, and a null status prints nothing.
                    RestoreStatusInfo status = backupAndRestoreHandler.getRestoreStatus(client, repoName, backupName);
                    if (status != null) {
                        System.out.println("\n The restore of " + backupName + " is " + status.getMessage());
                        // A report is created only when the cluster status is exactly red or
                        // yellow, compared case-sensitively, and a health response is attached.
                        if (status.getClusterStatus() != null && (status.getClusterStatus().equals("red")
                                || status.getClusterStatus().equals("yellow"))
                                && status.getClusterHealthResponse() != null) {
                            backupAndRestoreHandler.createReport(status);

                        }

                    }
                } else {
                    System.out.println("\n Invalid command");
                    System.out.println("\n" + HELP_CMD_MSG);
                    exitCode = 1;
                }
            }
        }
    }

    /**
     * Maps a snapshot state name to the exit code: null gives 11, IN_PROGRESS 8, FAILED 9, SUCCESS
     * 10, and any other name leaves exitCode as it was. The comparison uses the Elasticsearch
     * SnapshotState names, so the status string must match their upper-case spelling.
     */
    public void setExitCodeForBackupStatus(String status) {
        if (status == null) {
            exitCode = 11;
        } else if (status.equals(SnapshotState.IN_PROGRESS.toString())) {
            exitCode = 8;
        } else if (status.equals(SnapshotState.FAILED.toString())) {
            exitCode = 9;
        } else if (status.equals(SnapshotState.SUCCESS.toString())) {
            exitCode = 10;
        }
    }

    /**
     * Three output forms: -verbose true with -format JSON in any letter case prints the response
     * as pretty JSON, -verbose true alone prints its toString, and otherwise only the status value
     * is printed. The full response is logged in every case.
     */
    private void printBackupStatus(HashMap<String, String> cmdArgs, SnapshotStatusResponse response, String backupName) {

        if (response == null) {
            return;
        }
        if (cmdArgs.get(VERBOSE) != null && Boolean.valueOf(cmdArgs.get(VERBOSE))) {
            if (cmdArgs.get(FORMAT) != null && cmdArgs.get(FORMAT).equalsIgnoreCase("JSON")) {
                printJsonOutput(response);
            } else {
                System.out.println("\n The status of the " + backupName + " is \n " + response.toString());
            }
        } else {
            System.out.println("\n The status of the " + backupName + " is " + response.getStatus());
        }
        logger.info("Backup status for : " + backupName + response.toString());
    }

    /**
     * Jackson serializes whatever object it is given, so the JSON fields follow that object's
     * getters; a serialization error prints a short message instead of failing the command.
     */
    private void printJsonOutput(Object json) {
        try {
            System.out.println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(json));
        } catch (JsonProcessingException e) {
            System.out.println("Error while printing the status.");
            logger.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Non-verbose output lists only snapshot names, or a does-not-exist line for a null or empty
     * list; verbose output is either JSON or a fixed-width table.
     */
    private void printListBackup(List<ListSnapshotResponse> snapshots, HashMap<String, String> cmdArgs,
            String repoName) {

        if (cmdArgs.get(VERBOSE) != null && Boolean.valueOf(cmdArgs.get(VERBOSE))) {
            if (cmdArgs.get(FORMAT) != null && cmdArgs.get(FORMAT).equalsIgnoreCase("JSON")) {
                printJsonOutput(snapshots);
            } else {
                // The id column is at least 30 wide, and a longer name widens it to that name's
                // length plus 5: names of 32 and then 34 characters give 37, since 34 does not
                // exceed 37.
                int maxLength = 30;
                for (ListSnapshotResponse snapshot : snapshots) {
                    if (snapshot.getSnapshot().length() > maxLength) {
                        maxLength = snapshot.getSnapshot().length() + 5;
                    }
                }
                System.out.format("%-" + maxLength + "s %-15s %-25s %-25s %-10s %-10s %-20s %-15s %-15s", "id",
                        "status", "start_time", "end_time", "duration", "indices", "successful_shards",
                        "failed_shards", "total_shards");
                System.out.println();
                for (ListSnapshotResponse snapshot : snapshots) {
                    // The four count columns use %d, so each count goes through Integer.valueOf to
                    // hand the formatter an Integer.
                    System.out.format("%-" + maxLength + "s %-15s %-25s %-25s %-10s %-10d %-20d %-15d %-15d",
                            snapshot.getSnapshot(), snapshot.getStatus(), snapshot.getStart_time(),
                            snapshot.getEnd_time(), snapshot.getDuration(), Integer.valueOf(snapshot.getIndices()),
                            Integer.valueOf(snapshot.getSuccessful_shards()),
                            Integer.valueOf(snapshot.getFailed_shards()), Integer.valueOf(snapshot.getTotal_shards()));
                    System.out.println();
                }
            }
        } else {
            if (CollectionUtils.isEmpty(snapshots)) {
                System.out.println("\n Backup files for " + repoName + " does not exist");
            } else {
                System.out.println("\n Backups available in " + repoName + "  are\n\n");
                snapshots.stream().forEach(backup -> {
                    System.out.println(backup.getSnapshot());
                });
            }
        }
    }

    /**
     * Pads input on the right to L characters by building the format %-Ls: rightPadding("ab", 5)
     * gives ab followed by three spaces. Input longer than L comes back unchanged, and a negative
     * L flips the sign so the text is padded on the left instead.
     */
    public static String rightPadding(String input, int L) {
        String result = String.format("%" + -L + "s", input);
        return result;
    }

    /**
     * Each constant lists the index names of one data type for a tenant, putting * in the tenant
     * slot when the tenant is null or empty; backup index lists, rollover validation and the
     * restore defaults are all built from these constants.
     */
    public enum ESIndex {
        analytics {
            @Override
            public Stream<String> listAllIndices(String tenant) {

                // The constant analytics is concatenated through its name, giving names such as
                // gateway_default_analytics_monitorevents for tenant default.
                String analyticsIndexPrefix = APIGATEWAY + UNDERSCORE
                        + (CollectionUtils.neitherNullNorEmpty(tenant) ? tenant : "*") + UNDERSCORE + analytics + UNDERSCORE;

                ArrayList<String> analyticsIndices = new ArrayList<>();
                analyticsIndices.add(analyticsIndexPrefix + "monitorevents");
                analyticsIndices.add(analyticsIndexPrefix + "lifecycleevents");
                analyticsIndices.add(analyticsIndexPrefix + "threatprotectionevents");
                analyticsIndices.add(analyticsIndexPrefix + "policyviolationevents");
                analyticsIndices.add(analyticsIndexPrefix + "performancemetrics");
                analyticsIndices.add(analyticsIndexPrefix + "errorevents");
                analyticsIndices.add(analyticsIndexPrefix + "transactionalevents");
                return analyticsIndices.stream();
            }
        },
        assets {
            @Override
            public Stream<String> listAllIndices(String tenant) {
                // Asset names carry no type segment, only gateway_<tenant>_<name>, such as
                // gateway_default_apis. The list includes quotaaccumulator, which the separate
                // quotaaccumulator constant also produces.
                String assetsIndexPrefix = APIGATEWAY + UNDERSCORE
                        + (CollectionUtils.neitherNullNorEmpty(tenant) ? tenant : "*") + UNDERSCORE;
                ArrayList<String> assetsIndices = new ArrayList<>();
                assetsIndices.add(assetsIndexPrefix + "approver");
                assetsIndices.add(assetsIndexPrefix + "strategies");
                assetsIndices.add(assetsIndexPrefix + "plans");
                assetsIndices.add(assetsIndexPrefix + "searchquery");
                assetsIndices.add(assetsIndexPrefix + "jndisettings");
                assetsIndices.add(assetsIndexPrefix + "publishinfo");
                assetsIndices.add(assetsIndexPrefix + "applications");
                assetsIndices.add(assetsIndexPrefix + "assertion");
                assetsIndices.add(assetsIndexPrefix + "stages");
                assetsIndices.add(assetsIndexPrefix + "uipolicy");
                assetsIndices.add(assetsIndexPrefix + "apis");
                assetsIndices.add(assetsIndexPrefix + "oauth2token");
                assetsIndices.add(assetsIndexPrefix + "rollback");
                assetsIndices.add(assetsIndexPrefix + "migrationinfos");
                assetsIndices.add(assetsIndexPrefix + "microgatewayregistrationinfo");
                assetsIndices.add(assetsIndexPrefix + "microgatewayassets");
                assetsIndices.add(assetsIndexPrefix + "outboundproxysettings");
                assetsIndices.add(assetsIndexPrefix + "truststores");
                assetsIndices.add(assetsIndexPrefix + "registeredapplications");
                assetsIndices.add(assetsIndexPrefix + "policyactions");
                assetsIndices.add(assetsIndexPrefix + "kerberossettings");
                assetsIndices.add(assetsIndexPrefix + "oauth2materializedtoken");
                assetsIndices.add(assetsIndexPrefix + "ispackages");
                assetsIndices.add(assetsIndexPrefix + "policy");
                assetsIndices.add(assetsIndexPrefix + "subscriptions");
                assetsIndices.add(assetsIndexPrefix + "oauth2scopedata");
                assetsIndices.add(assetsIndexPrefix + "gatewayscopes");
                assetsIndices.add(assetsIndexPrefix + "promotions");
                assetsIndices.add(assetsIndexPrefix + "quotaaccumulator");
                assetsIndices.add(assetsIndexPrefix + "jmsconnectionalias");
                assetsIndices.add(assetsIndexPrefix + "oauth2accesstoken");
                assetsIndices.add(assetsIndexPrefix + "urlaliases");
                assetsIndices.add(assetsIndexPrefix + "keystore");
                assetsIndices.add(assetsIndexPrefix + "portalgateways");
                assetsIndices.add(assetsIndexPrefix + "accessprofiles");
                assetsIndices.add(assetsIndexPrefix + "documents");
                assetsIndices.add(assetsIndexPrefix + "users");
                assetsIndices.add(assetsIndexPrefix + "jmstrigger");
                assetsIndices.add(assetsIndexPrefix + "aliases");
                assetsIndices.add(assetsIndexPrefix + "deploymentmap");
                assetsIndices.add(assetsIndexPrefix + "oauth2clientregistration");
                assetsIndices.add(assetsIndexPrefix + "configurations");
                assetsIndices.add(assetsIndexPrefix + "passmandata");
                assetsIndices.add(assetsIndexPrefix + "internalsettings");
                assetsIndices.add(assetsIndexPrefix + "egpolicyindexlists");
                assetsIndices.add(assetsIndexPrefix + "groups");
                assetsIndices.add(assetsIndexPrefix + "oauth2scopes");
                assetsIndices.add(assetsIndexPrefix + "oauth2refreshtoken");
                assetsIndices.add(assetsIndexPrefix + "approvalconfiguration");
                assetsIndices.add(assetsIndexPrefix + "webserviceendpointalias");
                assetsIndices.add(assetsIndexPrefix + "approvalrequest");
                assetsIndices.add(assetsIndexPrefix + "reversemaps");
                assetsIndices.add(assetsIndexPrefix + "packages");
                assetsIndices.add(assetsIndexPrefix + "accesscontrollist");
                assetsIndices.add(assetsIndexPrefix + "rule");
                assetsIndices.add(assetsIndexPrefix + "promotionsets");
                assetsIndices.add(assetsIndexPrefix + "proxybypass");
                assetsIndices.add(assetsIndexPrefix + "bindingassertion");
                assetsIndices.add(assetsIndexPrefix + "tokenassertion");
                return assetsIndices.stream();
            }
        },
        dashboard {
            @Override
            public Stream<String> listAllIndices(String tenant) {
                // Dashboard data is the single .kibana index, the same for every tenant; the
                // tenant argument is not used.
                ArrayList<String> dashboardIndices = new ArrayList<>();
                dashboardIndices.add(".kibana");
                return dashboardIndices.stream();
            }

        },
        audit {
            @Override
            public Stream<String> listAllIndices(String tenant) {
                // Gives one name, for example gateway_default_audit_auditlogs for tenant default.
                String auditIndexPrefix = APIGATEWAY + UNDERSCORE
                        + (CollectionUtils.neitherNullNorEmpty(tenant) ? tenant : "*") + UNDERSCORE + audit + UNDERSCORE;
                ArrayList<String> auditIndices = new ArrayList<>();
                auditIndices.add(auditIndexPrefix + "auditlogs");
                return auditIndices.stream();
            }
        },
        log {
            @Override
            public Stream<String> listAllIndices(String tenant) {
                // One index per tenant, such as gateway_default_log, which is also the only log
                // name rollover validation accepts.
                String logIndex = APIGATEWAY + UNDERSCORE + (CollectionUtils.neitherNullNorEmpty(tenant) ? tenant : "*")
                        + UNDERSCORE + "log";
                ArrayList<String> logIndices = new ArrayList<>();
                logIndices.add(logIndex);
                return logIndices.stream();
            }
        },
        cache {
            @Override
            public Stream<String> listAllIndices(String tenant) {
                // Built with a literal _cache_ segment: gateway_default_cache_cachestatistics for
                // tenant default, gateway_*_cache_cachestatistics with no tenant.
                String cacheIndex = APIGATEWAY + UNDERSCORE + (CollectionUtils.neitherNullNorEmpty(tenant) ? tenant : "*")
                        + "_cache_cachestatistics";
                ArrayList<String> cacheIndices = new ArrayList<>();
                cacheIndices.add(cacheIndex);
                return cacheIndices.stream();
            }
        },
        trace {
            @Override
            public Stream<String> listAllIndices(String tenant) {
                // Trace names share the plain gateway_<tenant>_ prefix without a trace segment,
                // such as gateway_default_mediatortracespan.
                String traceIndexPrefix = APIGATEWAY + UNDERSCORE
                        + (CollectionUtils.neitherNullNorEmpty(tenant) ? tenant : "*") + UNDERSCORE;
                ArrayList<String> traceIndices = new ArrayList<>();
                traceIndices.add(traceIndexPrefix + "serverlogtracespans");
                traceIndices.add(traceIndexPrefix + "mediatortracespan");
                traceIndices.add(traceIndexPrefix + "requestresponsetracespans");
                return traceIndices.stream();
            }

        },
        quotaaccumulator {
            @Override
            public Stream<String> listAllIndices(String tenant) {
                // Gives gateway_<tenant>_quotaaccumulator, for example
                // gateway_default_quotaaccumulator.
                String quotaAccIndexPrefix = APIGATEWAY + UNDERSCORE
                        + (CollectionUtils.neitherNullNorEmpty(tenant) ? tenant : "*") + UNDERSCORE;
                ArrayList<String> quotaAccIndices = new ArrayList<>();
                quotaAccIndices.add(quotaAccIndexPrefix + "quotaaccumulator");
                return quotaAccIndices.stream();
            }
        };

        /**
         * Every constant overrides this, building a fresh list on each call; callers consume the
         * returned stream once.
         */
        public abstract Stream<String> listAllIndices(final String tenant);

        /**
         * Appends * to every name listed for the given index, so log with tenant default yields
         * gateway_default_log*. It reads only its parameters, so the constant it is called on does
         * not affect the result.
         */
        public List<String> listAllIndicesAsRegex(final ESIndex index, final String tenant) {
            List<String> regexIndicesList = new ArrayList<>();
            index.listAllIndices(tenant).forEach(i -> regexIndicesList.add(i.concat("*")));
            return regexIndicesList;
        }
    }

}
