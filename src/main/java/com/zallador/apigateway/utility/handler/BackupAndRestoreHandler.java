/*
 * Runs Elasticsearch snapshot backup, restore, listing and status operations for a command-line
 * utility. Almost every call goes to a filesystem repository helper; a cloud helper is used only
 * when a repository of a type other than "fs" is created. Most public operations first call
 * createRepoIfNotExists, then check again that the repository and snapshot exist before acting,
 * and report each outcome to both the log and standard output. Restores split the requested index
 * types into an overwrite group and a merge group, and judge the combined responses by status
 * substrings. Some outcomes set the processor's shared static exitCode, and the static DEBUG flag
 * turns on extra output.
 */
package com.zallador.apigateway.utility.handler;

import static com.zallador.apigateway.utility.initializer.APIGatewayUtilityStartup.DEBUG;
import static com.zallador.apigateway.utility.processor.BackupAndRestoreProcessor.exitCode;
import static com.zallador.pg.utils.CollectionUtils.eitherNullOrEmpty;
import static com.zallador.pg.utils.CollectionUtils.neitherNullNorEmpty;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl.CreateSnapShotResponse;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl.RestoreResponse;
import com.zallador.apigateway.core.datastore.GatewayDataStoreClient;
import com.zallador.apigateway.core.datastore.RestoreStatusInfo;
import com.zallador.apigateway.core.datastore.response.SnapshotStatusResponse;
import com.zallador.apigateway.utility.dao.BackupAndRestoreCloudRepository;
import com.zallador.apigateway.utility.dao.BackupAndRestoreFSRepository;
import com.zallador.apigateway.utility.dao.ListSnapshotResponse;
import com.zallador.apigateway.utility.processor.BackupAndRestoreProcessor.ESIndex;
import com.zallador.pg.common.FileUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.snapshots.SnapshotState;

public class BackupAndRestoreHandler {

    /**
     * Matches the literal that createES_Repository compares repoType against when it chooses the
     * filesystem helper.
     */
    public static final String DEFAULT_REPO = "fs";
    public static final String RESPONSE_OK = "OK";
    /**
     * Suffix for snapshots taken without component names: bkupName "nightly" becomes snapshot
     * "nightly-all-tenants".
     */
    public static final String COMPLETE_BACKUP = "all-tenants";
    /**
     * Used only by createReport, to serialize a RestoreStatusInfo to JSON.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * These four markers are matched as substrings of each restore response status by
     * verifyRestoreBackupResponse.
     */
    public static final String RESPONSE_ACCEPTED = "ACCEPTED";
    public static final String RESPONSE_SUCCESS = "SUCCESS";
    public static final String RESPONSE_ERRORS = "ERRORS";
    public static final String RESPONSE_FAILED = "FAILED";
    /**
     * Each handler instance builds its own helpers; fsRepo serves every existence check, snapshot,
     * restore and listing call.
     */
    private BackupAndRestoreFSRepository fsRepo = new BackupAndRestoreFSRepository();
    private BackupAndRestoreCloudRepository cloudRepo = new BackupAndRestoreCloudRepository();

    static Logger logger = LogManager.getLogger(BackupAndRestoreHandler.class);

    /**
     * A repoType of "fs" goes to the filesystem helper, and s3Map is ignored; any other value,
     * null included, goes to the cloud helper with s3Map. Any exception is printed and reported as
     * false, so callers see only the boolean.
     */
    public boolean createES_Repository(
            GatewayDataStoreClient client,
            String repoName,
            String repoType,
            HashMap<String, String> s3Map) {

        try {

            if ("fs".equals(repoType)) {
                boolean repositoryCreated = fsRepo.createRepository(client, repoName);
                if (repositoryCreated) {
                    printMessage("\n Repository created successfully  ");
                    return repositoryCreated;
                } else {
                    printMessage("\n  Unable to create repository");
                    return repositoryCreated;
                }
            }

            boolean repositoryCreated = cloudRepo.createRepository(client, repoName, s3Map);
            if (repositoryCreated) {
                printMessage("\n Repository created successfully");
            } else {
                printMessage("\n  Unable to create repository");
            }
            return repositoryCreated;
        } catch (Exception e) {
            printMessage(e);
            printMessage("\n\n   Unable to create repository");
            return false;
        }
    }

    /**
     * repoType is never read: both the existence check and the deletion go through the filesystem
     * helper whatever the type. The result is true once deleteRepository returns without throwing.
     */
    public boolean deleteES_Repository(GatewayDataStoreClient client, String repoName, String repoType) {

        try {

            if (fsRepo.checkRepositoryExist(client, repoName)) {
                fsRepo.deleteRepository(client, repoName);
                printMessage("\n " + repoName + " Repository deleted successfully");
                return true;
            } else {
                printMessage("\n Unable to delete repository as " + repoName + " does not exist");
                return false;
            }
        } catch (Exception e) {
            printMessage("\n  Unable to delete repository");
            printMessage(e);
            return false;
        }
    }

    /**
     * The snapshot name depends on compName. A non-null array, even an empty one, names the
     * snapshot bkupName and limits it to those components. Null names it bkupName plus
     * "-all-tenants". The duplicate check uses the same computed name, so an existing snapshot
     * returns false before any creation call.
     */
    public boolean createBackup(
            GatewayDataStoreClient client,
            String repoName,
            String bkupName,
            String[] compName,
            String bkupType,
            boolean waitForCompletion) {

        // Create a repository
        createRepoIfNotExists(client, repoName);

        if (!fsRepo.checkSnapshotExist(client, repoName,
                compName != null ? bkupName : bkupName + "-" + COMPLETE_BACKUP)) {
            if (compName != null) {
                CreateSnapShotResponse response =
                        fsRepo.createSnapshotBasedOnIndice(client, repoName, bkupName, compName, waitForCompletion);
                // The unsuffixed bkupName is passed on, so messages show the name the user typed
                // rather than the stored snapshot name.
                return verifyCreateBackupResponse(response, bkupName);
            } else {
                CreateSnapShotResponse response =
                        fsRepo.createSnapshot(client, repoName, bkupName + "-" + COMPLETE_BACKUP, waitForCompletion);
                return verifyCreateBackupResponse(response, bkupName);
            }
        } else {
            printMessage("\n\n\n " + bkupName + " file already exists");
            return false;
        }
    }

    /**
     * IN_PROGRESS and SUCCESS both count as success. Any other state, such as PARTIAL or FAILED,
     * or a null status, prints a failure and returns false.
     */
    private boolean verifyCreateBackupResponse(CreateSnapShotResponse response, String bkupName) {
        if (response.getStatus() == SnapshotState.IN_PROGRESS) {
            printMessage("\n Initiated backup process for " + bkupName + "  file");
            return true;
        }
        if (SnapshotState.SUCCESS == response.getStatus()) {
            printMessage("\n Backup process completed for " + bkupName + "  file");
            return true;
        }
        printMessage("\n Unable to create " + bkupName + " file");
        return false;
    }

    /**
     * A null or empty snapName skips the snapshot existence check and is passed unchanged to
     * deleteSnapshot, together with olderThan and skipConfirmation. A named snapshot must exist
     * first.
     */
    public boolean deleteBackup(GatewayDataStoreClient client, String repoName, String snapName,
            Integer olderThan, boolean skipConfirmation) {

        // Creating a repository
        createRepoIfNotExists(client, repoName);

        if (fsRepo.checkRepositoryExist(client, repoName)) {
            if (snapName == null || snapName.isEmpty() || fsRepo.checkSnapshotExist(client, repoName, snapName)) {
                try {
                    // Deleting the Snapshot
                    fsRepo.deleteSnapshot(client, repoName, snapName, olderThan, skipConfirmation);
                    // An empty, non-null snapName still enters this branch, printing a message
                    // with a blank name and setting exitCode 12.
                    if (snapName != null) {
                        printMessage("\n  " + snapName + " file deleted successfully");
                        // The exit code is shared static state that the processor reads: 12 after
                        // a named deletion, 13 after a deletion that threw.
                        exitCode = 12;
                    }

                    return true;
                } catch (Exception e) {
                    logger.error(stackTraceToString(e));
                    if (DEBUG) {
                        System.out.println(e.getMessage());
                    }
                    printMessage("\n Unable to delete " + snapName + " file");
                    exitCode = 13;
                    return false;
                }
            } else {
                printMessage("\n " + snapName + " file does not exist");
            }
            // Reached only when a named snapshot was not found in an existing repository.
            return false;
        } else {
            printMessage("\n " + repoName + " repository does not exist");
            return false;
        }
    }

    /**
     * Order: debug echo, create the repository if absent, confirm the repository and snapshot,
     * resolve the index types, validate them against the snapshot, split them into overwrite and
     * merge groups, run both restores, and then judge all responses together.
     */
    public boolean restoreBackup(GatewayDataStoreClient client, String repoName, String snapName,
            String tenantName, String srcTenantName, List<ESIndex> indexTypesToRestore,
            boolean isUpdate, boolean canWaitForCompletion, boolean isGlobalClusterStateRestored) {

        printArgumentValuesForDebugging(repoName, snapName, tenantName, srcTenantName, indexTypesToRestore,
                isUpdate, canWaitForCompletion, isGlobalClusterStateRestored);
        // Creating a repository
        createRepoIfNotExists(client, repoName);

        if (fsRepo.checkRepositoryExist(client, repoName)) {
            if (fsRepo.checkSnapshotExist(client, repoName, snapName)) {

                // Works on a copy, so the caller's list is never changed. A null or empty input
                // expands to every ESIndex value.
                List<ESIndex> clonedIndexTypesToRestore = collectIndexTypesToRestoreFromInput(indexTypesToRestore);
                // validating from the snap shot weather the called data type restore option exist in the snap shot
                if (!fsRepo.validateIndicesInSnapshotAgainstIndexTypesToRestore(client, repoName, snapName,
                        neitherNullNorEmpty(srcTenantName) ? srcTenantName : tenantName, clonedIndexTypesToRestore)) {
                    return false;
                }

                List<ESIndex> indicesToOverwrite = new ArrayList<>();
                List<ESIndex> indicesToMerge = new ArrayList<>();
                separateIndicesToOverwriteAndMerge(isUpdate, clonedIndexTypesToRestore, indicesToOverwrite, indicesToMerge);

                List<RestoreResponse> restoreResponses = new ArrayList<>();
                // The overwrite restore runs before the merge restore. When isUpdate mixes both
                // kinds of type, both run in one call and all their responses are collected.
                if (neitherNullNorEmpty(indicesToOverwrite)) {
                    printMessage("Data types which will overwrite the existing data: " + StringUtils.join(indicesToOverwrite, ','));

                    RestoreResponse restoreResponse = fsRepo.restoreSnapshot(client, repoName, snapName, tenantName,
                            srcTenantName, canWaitForCompletion, indicesToOverwrite, isGlobalClusterStateRestored);

                    restoreResponses.add(restoreResponse);
                }

                if (neitherNullNorEmpty(indicesToMerge)) {
                    printMessage("Data types which will aggregate the restored data and the existing data: " + StringUtils.join(indicesToMerge, ','));

                    // restoreAndMergeSnapshot returns a list of responses, one restore may yield
                    // several, so they are appended with addAll.
                    restoreResponses.addAll(fsRepo.restoreAndMergeSnapshot(client, indicesToMerge, repoName,
                            snapName, tenantName, srcTenantName, isGlobalClusterStateRestored));
                }

                printRestoreResponsesForDebugging(restoreResponses);

                return verifyRestoreBackupResponse(restoreResponses, snapName);

            } else {
                printMessage("\nThe backup file with the name '" + snapName + "' does not exist in the repository " + repoName);
                return false;
            }
        } else {
            printMessage("\n  " + repoName + "  repository does not exist");
            return false;
        }
    }

    /**
     * Same flow as restoreBackup, except there is no check that the requested index types are
     * present in the snapshot before restoring.
     */
    public boolean restoreBackupAnalyticsDS(GatewayDataStoreClient client, String repoName, String snapName,
                                    String tenantName, String srcTenantName, List<ESIndex> indexTypesToRestore,
                                    boolean isUpdate, boolean canWaitForCompletion, boolean isGlobalClusterStateRestored) {

        printArgumentValuesForDebugging(repoName, snapName, tenantName, srcTenantName, indexTypesToRestore,
                isUpdate, canWaitForCompletion, isGlobalClusterStateRestored);
        // Creating a repository
        createRepoIfNotExists(client, repoName);

        if (fsRepo.checkRepositoryExist(client, repoName)) {
            if (fsRepo.checkSnapshotExist(client, repoName, snapName)) {

                List<ESIndex> clonedIndexTypesToRestore = collectIndexTypesToRestoreFromInput(indexTypesToRestore);

                List<ESIndex> indicesToOverwrite = new ArrayList<>();
                List<ESIndex> indicesToMerge = new ArrayList<>();
                separateIndicesToOverwriteAndMerge(isUpdate, clonedIndexTypesToRestore, indicesToOverwrite, indicesToMerge);

                List<RestoreResponse> restoreResponses = new ArrayList<>();
                if (neitherNullNorEmpty(indicesToOverwrite)) {
                    printMessage("Data types which will overwrite the existing data: " + StringUtils.join(indicesToOverwrite, ','));

                    RestoreResponse restoreResponse = fsRepo.restoreSnapshot(client, repoName, snapName, tenantName,
                            srcTenantName, canWaitForCompletion, indicesToOverwrite, isGlobalClusterStateRestored);

                    restoreResponses.add(restoreResponse);
                }

                if (neitherNullNorEmpty(indicesToMerge)) {
                    printMessage("Data types which will aggregate the restored data and the existing data: " + StringUtils.join(indicesToMerge, ','));

                    restoreResponses.addAll(fsRepo.restoreAndMergeSnapshot(client, indicesToMerge, repoName,
                            snapName, tenantName, srcTenantName, isGlobalClusterStateRestored));
                }

                printRestoreResponsesForDebugging(restoreResponses);

                return verifyRestoreBackupResponse(restoreResponses, snapName);

            } else {
                printMessage("\nThe backup file with the name '" + snapName + "' does not exist in the repository " + repoName);
                return false;
            }
        } else {
            printMessage("\n  " + repoName + "  repository does not exist");
            return false;
        }
    }

    /**
     * Failure takes precedence: any status containing FAILED or ERRORS returns false. Otherwise
     * the result is true. ACCEPTED is reported ahead of SUCCESS, so a mix of {SUCCESS, ACCEPTED}
     * prints "initiated". An empty list returns true and prints nothing. These messages go to
     * standard output only and are not logged.
     */
    public boolean verifyRestoreBackupResponse(List<RestoreResponse> responses, String bkupName) {
        if (responses.stream().anyMatch(r -> r.getStatus().contains(RESPONSE_FAILED) || r.getStatus().contains(RESPONSE_ERRORS))) {
            System.out.println("\n Unable to restore " + bkupName + " file");
            return false;
        }
        if (responses.stream().anyMatch(r -> r.getStatus().contains(RESPONSE_ACCEPTED))) {
            System.out.println("\n Restore process initiated for " + bkupName + " file");
        } else if (responses.stream().anyMatch(r -> r.getStatus().contains(RESPONSE_SUCCESS))) {
            System.out.println("\n Restore process completed successfully for " + bkupName + " file");
        }
        return true;
    }

    /**
     * When isUpdate is true, assets, cache and dashboard are always overwritten and every other
     * type is merged. For example, [assets, X, cache] gives overwrite [assets, cache] and merge
     * [X]. When isUpdate is false, everything is overwritten and the merge list stays empty.
     * removeAll drops every occurrence, so duplicates of those three stay only in the overwrite
     * list.
     */
    private void separateIndicesToOverwriteAndMerge(boolean isUpdate, List<ESIndex> clonedIndexTypesToRestore,
            List<ESIndex> indicesToOverwrite, List<ESIndex> indicesToMerge) {
        if (isUpdate) {
            indicesToOverwrite.addAll(
                    clonedIndexTypesToRestore.stream()
                        .filter(t -> ESIndex.assets.equals(t) || ESIndex.cache.equals(t) || ESIndex.dashboard.equals(t))
                        .collect(Collectors.toList()));

            indicesToMerge.addAll(clonedIndexTypesToRestore);
            indicesToMerge.removeAll(indicesToOverwrite);

        } else {
            indicesToOverwrite.addAll(clonedIndexTypesToRestore);
        }
    }

    /**
     * Returns a fresh mutable list in both branches, so later removeAll calls on the derived lists
     * cannot affect the caller.
     */
    private List<ESIndex> collectIndexTypesToRestoreFromInput(List<ESIndex> indexTypesToRestore) {
        List<ESIndex> clonedIndexTypesToRestore = new ArrayList<>();
        if (neitherNullNorEmpty(indexTypesToRestore)) {
            clonedIndexTypesToRestore.addAll(indexTypesToRestore);
        } else {
            Arrays.stream(ESIndex.values()).forEach(clonedIndexTypesToRestore::add);
        }
        return clonedIndexTypesToRestore;
    }

    /**
     * Prints nothing unless DEBUG is set. An empty srcTenantName or an empty type list shows as
     * "Not provided" or "All", matching how restoreBackup treats those inputs.
     */
    private void printArgumentValuesForDebugging(String repoName, String snapName,
            String tenantName, String srcTenantName, List<ESIndex> indexTypesToRestore,
            boolean isUpdate, boolean canWaitForCompletion, boolean isGlobalClusterStateRestored) {
        if (DEBUG) {
            printMessage("\nProvided values for parameters:");
            printMessage(" Repository name: " + repoName);
            printMessage(" Backup file name: " + snapName);
            printMessage(" Tenant name: " + tenantName);
            printMessage(" Source tenant name: " + (neitherNullNorEmpty(srcTenantName) ? srcTenantName : "Not provided"));
            printMessage(" Data to restore: " + (neitherNullNorEmpty(indexTypesToRestore) ?
                    StringUtils.join(indexTypesToRestore, ",") : "All"));
            printMessage(" Is data aggregated or replaced: " + (isUpdate ? "Aggregated" : "Replaced"));
            printMessage(" Is command execution synchronous or asynchronous: "
                    + (canWaitForCompletion ? "Synchronous" : "Asynchronous"));
            printMessage(" Global cluster state will" + (isGlobalClusterStateRestored ? " " : " not ") + "be restored");
        }
    }

    /**
     * Skipped for a null or empty list, and when DEBUG is off. Each response is printed through
     * its toString.
     */
    private void printRestoreResponsesForDebugging(List<RestoreResponse> responses) {
        if (DEBUG && !eitherNullOrEmpty(responses)) {
            printMessage("-------------------------------------");
            printMessage("Below is the result of the responses from the restore operation:");
            responses.stream().forEach(r -> printMessage(r.toString()));
            printMessage("-------------------------------------");
        }
    }

    /**
     * Returns an empty list, never null, when the repository is still missing after the creation
     * attempt.
     */
    public List<ListSnapshotResponse> listBackupFiles(GatewayDataStoreClient client, String repoName) {

        // Creating a repository
        createRepoIfNotExists(client, repoName);

        if (fsRepo.checkRepositoryExist(client, repoName)) {
            return fsRepo.listSnapshots(client, repoName);
        } else {
            printMessage("\n Repository: " + repoName + " does not exist");
        }
        return Collections.emptyList();
    }

    /**
     * List All Repositories
     */
    public List<String> listRepositories(GatewayDataStoreClient client) {
        // Unlike the other operations, this one does not try to create a repository first.
        return fsRepo.listRepositories(client);
    }

    /**
     * The file name carries a timestamp precise to the second, so two reports written in the same
     * second target the same path. If the instance.dir property is unset, the path begins with
     * "null". Jackson serialization errors are IOExceptions too, so they end up in the same catch.
     */
    public void createReport(RestoreStatusInfo restoreStatus) {
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String path = System.getProperty("instance.dir") + "/packages/WmAPIGateway/cli/bin/logs/RestoreReport_" + timeStamp + ".json";
            FileUtil.writeToFile(path, mapper.writeValueAsString(restoreStatus));
            System.out.println("\n Report is generated at " + path);

        } catch (IOException e) {
            System.out.println("Error occurred while creating report for restore status");
            if (DEBUG) {
                System.out.println(e);
            }
        }
    }

    /**
     * Returns null when either the repository or the snapshot is missing, so callers must check
     * for null before use.
     */
    public RestoreStatusInfo getRestoreStatus(GatewayDataStoreClient client, String repoName, String snapshotName) {

        createRepoIfNotExists(client, repoName);

        if (!fsRepo.checkRepositoryExist(client, repoName)) {
            System.out.println("\n Repository: " + repoName + " does not exists");
            return null;
        }

        if (!fsRepo.checkSnapshotExist(client, repoName, snapshotName)) {
            System.out.println("\nBackup file:  " + snapshotName + " file does not exists");
            return null;
        }

        return fsRepo.restoreStatus(client, repoName, snapshotName);
    }

    /**
     * Returns null, not an empty list, when the repository is missing.
     */
    public List<String> listRepoRunningBackups(GatewayDataStoreClient client, String repoName) {

        createRepoIfNotExists(client, repoName);

        if (fsRepo.checkRepositoryExist(client, repoName)) {
            return fsRepo.showRepoBasedRunningSnapshots(client, repoName);
        } else {
            printMessage("\n Repository: " + repoName + " does not exists");
        }
        return null;
    }

    /**
     * status is passed unchanged to the helper. Like listRepoRunningBackups, this returns null
     * when the repository is missing.
     */
    public List<ListSnapshotResponse> listBackupsBasedOnStatus(GatewayDataStoreClient client, String repoName, String status) {
        createRepoIfNotExists(client, repoName);
        if (fsRepo.checkRepositoryExist(client, repoName)) {
            return fsRepo.snapShotListBasedOnState(client, repoName, status);
        } else {
            printMessage("\n Repository: " + repoName + " does not exists");
        }

        return null;
    }

    /**
     * Null means the repository or the snapshot is missing. The repository message is logged and
     * printed directly, which has the same effect as printMessage.
     */
    public SnapshotStatusResponse snapshotStatus(GatewayDataStoreClient client, String repoName, String snapName) {

        createRepoIfNotExists(client, repoName);

        if (!fsRepo.checkRepositoryExist(client, repoName)) {
            logger.info("Repository: " + repoName + " does not exists");
            System.out.println("\n Repository: " + repoName + " does not exists");
            return null;
        }

        if (!fsRepo.checkSnapshotExist(client, repoName, snapName)) {
            printMessage("\nBackup file:  " + snapName + " file does not exists");
            return null;
        }

        return fsRepo.snapshotStatus(client, repoName, snapName);
    }

    /**
     * Will create a repository if does not exist.
     */
    private void createRepoIfNotExists(GatewayDataStoreClient client, String repoName) {
        // A failed creation stays silent unless DEBUG is set, and an exception is only logged and
        // written to standard error. Callers must therefore check again that the repository exists
        // rather than assume it does.
        if (!fsRepo.checkRepositoryExist(client, repoName)) {
            try {
                boolean isRepoCreated = fsRepo.createRepository(client, repoName);
                if (isRepoCreated) {
                } else {
                    if (DEBUG) {
                        printMessage("\n Unable to create repository");
                    }
                }
            } catch (Exception e) {
                logger.error(stackTraceToString(e));
                System.err.println("\nUnable to create repository - " + repoName);
            }
            try {
                // The one-second pause follows every creation attempt, successful or not, and
                // comes before the caller checks the repository again.
                Thread.sleep(1000); // sleeping the thread to create a repository
            } catch (InterruptedException e) {
                logger.error(stackTraceToString(e));
            }
        }
    }
    /**
     * Collects only the stack frames, one per line. The exception's message and any cause are not
     * included.
     */
    public String stackTraceToString(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append(element.toString());
            sb.append("\n");
        }
        return sb.toString();
    }
    /**
     * Sends each message to both the log at info level and standard output.
     */
    private void printMessage(String message) {
        logger.info(message);
        System.out.println(message);
    }

    /**
     * With DEBUG the exception's toString is printed (class name and message); otherwise only its
     * message, which may be null. The stack frames always go to the log.
     */
    private void printMessage(Exception e) {
        logger.error(stackTraceToString(e));
        if (DEBUG) {
            System.out.println(e);
        } else
            System.out.println(e.getMessage());
    }
}
