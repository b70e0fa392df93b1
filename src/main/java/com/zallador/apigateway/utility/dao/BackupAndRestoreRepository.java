/*
 * Wraps a GatewayDataStoreClient with the command-line backup and restore operations: listing and
 * deleting repositories and snapshots, creating snapshots stamped with the installed gateway
 * version, and restoring them. restoreSnapshot takes one of two routes. A same-tenant restore
 * closes the tenant's indices, drops analytics, audit and log indices, restores, and reopens. A
 * different-tenant restore deletes clashing indices and renames indices and aliases to the current
 * tenant. restoreAndMergeSnapshot instead restores each index type into new suffixed indices, then
 * write-blocks and aliases them beside the existing data. Outcomes travel as RestoreResponse
 * status strings, console output goes through the print helpers, which also log and honour
 * APIGatewayUtilityStartup.DEBUG, and many methods turn failures into null, empty lists or failed
 * statuses instead of throwing.
 */
package com.zallador.apigateway.utility.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.core.datastore.GatewayDataStoreClient;
import com.zallador.apigateway.core.datastore.RestoreStatusInfo;
import com.zallador.apigateway.core.datastore.response.SnapshotStatusResponse;
import com.zallador.apigateway.utility.command.CommandLineTasksUtility;
import com.zallador.apigateway.utility.command.backup.instance.BackupApiGatewayInstance;
import com.zallador.apigateway.utility.initializer.APIGatewayUtilityStartup;
import com.zallador.apigateway.utility.processor.BackupAndRestoreProcessor;
import com.zallador.apigateway.utility.util.BackupAndRestoreUtil;
import com.zallador.pg.utils.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.snapshots.SnapshotState;

public abstract class BackupAndRestoreRepository {
    /**
     * Appears only in log text for the open and close calls; the actual index pattern sent comes
     * from BackupAndRestoreUtil.getGatewayIndices.
     */
    private static final String GATEWAY = "gateway*";
    static Logger logger = LogManager.getLogger(BackupAndRestoreRepository.class);

    /**
     * Compared against the string form of an ESIndex in processMergePostRestoreForIndexType to
     * decide which restored types get write-blocked and aliased.
     */
    private static final String INDEX_TYPE_ASSETS = "assets";
    private static final String INDEX_TYPE_ANALYTICS = "analytics";
    private static final String INDEX_TYPE_AUDIT = "audit";
    private static final String INDEX_TYPE_CACHE = "cache";
    private static final String INDEX_TYPE_LICENSE = "license";
    private static final String INDEX_TYPE_LOG = "log";
    /**
     * Prefix from which restoreSnapshotToNewIndex and constructRequestForRestoreAndMerge build
     * index names and rename replacements, e.g. gateway_ + 10001 + _ + analytics.
     */
    private static final String INDEX_PREFIX_GATEWAY = "gateway_";

    /**
     * Status strings written into RestoreResponse. A merge moves a type from the client's SUCCESS
     * to RESTORE_SUCCEEDED, then to MERGE_SUCCEEDED or ERRORS_IN_SETTING_ALIAS; NOTHING_TO_RESTORE
     * and RESTORE_FAILED mark restores that produced no usable result.
     */
    private static final String STATUS_RESTORE_FAILED = "RESTORE_FAILED";
    private static final String STATUS_SUCCESS = "SUCCESS";
    private static final String STATUS_ERRORS_IN_SETTING_ALIAS = "ERRORS_IN_SETTING_ALIAS";
    private static final String STATUS_RESTORE_SUCCEEDED = "RESTORE_SUCCEEDED";
    private static final String STATUS_MERGE_SUCCEEDED = "MERGE_SUCCEEDED";
    private static final String STATUS_NOTHING_TO_RESTORE = "NOTHING_TO_RESTORE";
    private static final String STATUS_ERRORS_IN_LICENSE_DATA_AGGREGATION = "ERRORS_IN_LICENSE_DATA_AGGREGATION";

    public boolean checkRepositoryExist(GatewayDataStoreClient elasticSearchClient, String repositoryName) {
        return elasticSearchClient.repositoryExists(repositoryName);
    }

    /**
     * Returns the repository names as the key set of the client's repository map; any failure is
     * printed and yields an empty list, so callers cannot tell an error from no repositories.
     */
    public List<String> listRepositories(GatewayDataStoreClient client) {
        try {
            logger.info("Getting list of all repos");
            Map<String, ElasticsearchClientImpl.RepositoryDetails> allRepository = client.getAllRepository();
            return new ArrayList<>(allRepository.keySet());
        } catch (Exception ex) {
            printMessage(ex);
            return Collections.emptyList();
        }
    }

    public void deleteRepository(GatewayDataStoreClient client, String repositoryName) throws Exception {
        logger.info("Executing Delete repository for Repo Name - " + repositoryName);
        client.deleteRepository(repositoryName);
    }

    public boolean checkSnapshotExist(GatewayDataStoreClient client, String repositoryName, String snapshotName) {
        logger.info("checking snapshot exist for Snapshotname: " + snapshotName + ", RepoName " + repositoryName);
        return client.snapShotExists(repositoryName, snapshotName);
    }

    /**
     * Unlike listRepositories, a failure here returns null rather than an empty list, so callers
     * must null-check before iterating.
     */
    public List<ListSnapshotResponse> listSnapshots(GatewayDataStoreClient client, String repositoryName) {
        try {
            List<ListSnapshotResponse> snapshotList = getFormattedList(client.getAllSnapShot(repositoryName));
            return snapshotList;
        } catch (Exception ex) {
            printMessage(ex);
            return null;
        }
    }

    /**
     * Converts each raw snapshot record into the display form used by the list commands. Start and
     * end epoch millis are rendered as yyyy-MM-dd HH:mm:ss in the JVM's default time zone. The
     * indices field holds only the count, and the duration is kept as the raw millisecond number
     * in text. A new formatter is built for each value rather than shared.
     */
    private List<ListSnapshotResponse> getFormattedList(List<ElasticsearchClientImpl.SnapShotInfo> snapshotInfo) {
        logger.info("Formatting snapshot list");
        List<ListSnapshotResponse> list = new ArrayList<>();
        for (ElasticsearchClientImpl.SnapShotInfo snapshot : snapshotInfo) {
            ListSnapshotResponse formatted = new ListSnapshotResponse();
            formatted.setSnapshot(snapshot.getSnapshot());
            formatted.setStatus(snapshot.getState().toString());
            Date startDateTime = new Date(snapshot.getStart_time_in_millis());
            formatted.setStart_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startDateTime));
            Date endDateTime = new Date(snapshot.getEnd_time_in_millis());
            formatted.setEnd_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(endDateTime));
            formatted.setIndices(snapshot.getIndices().size());
            formatted.setSuccessful_shards(snapshot.getSucessfullShards());
            formatted.setFailed_shards(snapshot.getFailedShards());
            formatted.setTotal_shards(snapshot.getTotalShards());
            formatted.setDuration(String.valueOf(snapshot.getDuration_in_millis()));
            list.add(formatted);
        }
        return list;
    }

    /**
     * Returns null both when a snapshot with this name already exists, after printing a notice,
     * and when the client call throws. A non-null result therefore means the create request was
     * actually sent. The null index list asks the client for a snapshot without an index filter,
     * and getMetadata attaches the installed gateway version.
     */
    public ElasticsearchClientImpl.CreateSnapShotResponse createSnapshot(GatewayDataStoreClient client, String repositoryName, String snapshotName, boolean waitForCompletion) {
        logger.info("Executing create snapshot for repoName: " + repositoryName + " ,snapshotName " + snapshotName + " ,waitForCompletion " + waitForCompletion);
        ElasticsearchClientImpl.CreateSnapShotResponse createSnapshotResponse = null;
        try {
            if (checkSnapshotExist(client, repositoryName, snapshotName)) {
                printMessage(snapshotName + " Backup file already exists");
            } else {
                createSnapshotResponse = client.createSnapShot(repositoryName, snapshotName, waitForCompletion, null, false, false, false,getMetadata());
            }
        } catch (Exception ex) {
            printMessage(ex);
        }
        return createSnapshotResponse;
    }

    /**
     * Resolves the installation's packages directory by going two levels up from the utility's
     * current directory, reads the gateway version from there, and returns it under the single key
     * apigateway_version for storage in the snapshot's metadata.
     */
    private Map<String, String> getMetadata() {
        Path packagesDir = CommandLineTasksUtility.navigateNLevelsUp(Paths.get(APIGatewayUtilityStartup.CURRENT_DIR).toAbsolutePath(), 2);
        String apiGatewayVersion = BackupApiGatewayInstance.getAPIGatewayVersion(new File(packagesDir.toString()));
        Map map = new HashMap();
        map.put("apigateway_version",apiGatewayVersion);
        return map;
    }

    /**
     * Same contract as createSnapshot, but limits the snapshot to the given index names and pauses
     * two seconds before sending the create request; an existing snapshot name or any exception
     * yields null.
     */
    public ElasticsearchClientImpl.CreateSnapShotResponse createSnapshotBasedOnIndice(GatewayDataStoreClient client, String repositoryName, String snapshotName, String[] indexName, boolean waitForCompletion) {
        logger.info("Create snapshot based on index indexName [" + String.join(", ", indexName) + "], snapshotname " + snapshotName + ", repoName " + repositoryName + ", waitForCompletion " + waitForCompletion);
        ElasticsearchClientImpl.CreateSnapShotResponse createSnapshotResponse = null;
        try {
            if (checkSnapshotExist(client, repositoryName, snapshotName)) {
                printMessage(snapshotName + " Backup file already exists");
            } else {
                Thread.sleep(2000);
                createSnapshotResponse = client.createSnapShot(repositoryName, snapshotName, waitForCompletion, Arrays.asList(indexName), false, false, false,getMetadata());
            }
        } catch (Exception ex) {
            printMessage(ex);
        }
        return createSnapshotResponse;
    }

    /**
     * Accepts exactly one selector. If both a non-empty name and olderThan are given, it only
     * prints a message and deletes nothing. With olderThan, it lists matching snapshots and,
     * unless skipConfirmation is set, asks on the console. Any answer other than Y or Yes,
     * ignoring case, ends the whole JVM with status 0. A successful deletion on either path sets
     * BackupAndRestoreProcessor.exitCode to 12; a named snapshot that does not exist is skipped
     * silently.
     */
    public void deleteSnapshot(GatewayDataStoreClient client, String repositoryName, String snapshotName, Integer olderThan, boolean skipConfirmation) throws Exception {
        logger.info("Delete snapshot for repoName: " + repositoryName + ", snapshotName: " + snapshotName + ", olderThan: " + olderThan + ", skipConfirmation" + skipConfirmation);
        if (snapshotName != null && !snapshotName.isEmpty() && olderThan != null) {
            printMessage("Please provide either snapshot name or olderThan, can not process both in single request");
        } else if (olderThan != null) {
            List<String> snapshots = client.getAllSnapshotsOlderThan(repositoryName, olderThan);
            if (snapshots.isEmpty()) {
                printMessage("No snapshots available to delete in the given period.");
            } else {
                if (!skipConfirmation) {
                    printMessage("List of backup files to be deleted: ");
                    snapshots.stream().forEach(System.out::println);
                    printMessage("\nAre you sure you want to delete these backup files, Please confirm Y/n? ");
                    Scanner inputReader = new Scanner(System.in);
                    String input = inputReader.next();
                    logger.info("user response: " + input);
                    if (!input.equalsIgnoreCase("Y") && !input.equalsIgnoreCase("Yes")) {
                        printMessage("Snapshot deletion has been cancelled.");
                        System.exit(0);
                    }
                }
                // The deletion is issued again by age rather than by the listed names, so
                // snapshots that cross the age limit between listing and deleting are also
                // removed.
                client.deleteSnapShotsOlderThan(repositoryName, olderThan);
                printMessage(StringUtils.join(snapshots, ",") + " files deleted successfully");
                BackupAndRestoreProcessor.exitCode = 12;
            }
        } else if (snapshotName != null && checkSnapshotExist(client, repositoryName, snapshotName)) {
            client.deleteSnapShot(repositoryName, snapshotName);
            BackupAndRestoreProcessor.exitCode = 12;
        }
    }

    /**
     * Failures are printed and then rethrown, so restoreSameTenantSnapshot can return
     * CANNOT_CLOSE_INDICES before any index is deleted or restored.
     */
    public void closeIndices(GatewayDataStoreClient client, String tenantName) throws Exception {
        try {
            logger.info("Executing close index for index: " + GATEWAY);
            client.closeIndex(new String[]{BackupAndRestoreUtil.getGatewayIndices(tenantName)});
        } catch (Exception e) {
            printMessage(e);
            throw e;
        }
    }

    /**
     * Deletes the tenant's existing analytics, audit and log indices by wildcard, for those types
     * that are being restored, so restored copies under other names do not sit beside them. For
     * tenant 10001 and analytics, the pattern is gateway_10001_analytics*. On failure it reports
     * which types were already removed and rethrows, which aborts the same-tenant restore.
     */
    private void deleteAnalyticsAuditLogIndices(GatewayDataStoreClient client, String tenantName, List<BackupAndRestoreProcessor.ESIndex> indexTypesToRestore) throws Exception {
        List<BackupAndRestoreProcessor.ESIndex> deletedIndexTypes = new ArrayList<>();
        try {
            if (indexTypesToRestore.contains(BackupAndRestoreProcessor.ESIndex.analytics)) {
                printDebugMessage("Deleting the existing analytics indices as the restored analytics indices might exist under a different name");
                client.deleteIndex(formIndexName("gateway_{0}_analytics", tenantName));
                deletedIndexTypes.add(BackupAndRestoreProcessor.ESIndex.analytics);
            }
            if (indexTypesToRestore.contains(BackupAndRestoreProcessor.ESIndex.audit)) {
                printDebugMessage("Deleting the existing audit log indices as the restored analytics indices might exist under a different name");
                client.deleteIndex(formIndexName("gateway_{0}_audit", tenantName));
                deletedIndexTypes.add(BackupAndRestoreProcessor.ESIndex.audit);
            }
            if (indexTypesToRestore.contains(BackupAndRestoreProcessor.ESIndex.log)) {
                printDebugMessage("Deleting the existing application log indices as the restored analytics indices might exist under a different name");
                client.deleteIndex(formIndexName("gateway_{0}_log", tenantName));
                deletedIndexTypes.add(BackupAndRestoreProcessor.ESIndex.log);
            }
            if (!deletedIndexTypes.isEmpty()) {
                printDebugMessage("Successfully deleted existing " + org.apache.commons.lang3.StringUtils.join(deletedIndexTypes.stream().sorted().collect(Collectors.toList()), ", ") + " indices.");
            }
        } catch (Exception e) {
            printDebugMessage("Deletion of existing " + org.apache.commons.lang3.StringUtils.join(deletedIndexTypes.stream().sorted().collect(Collectors.toList()), ", ") + " indices has resulted in an error.");
            printMessage(e);
            throw e;
        }

    }

    /**
     * Logs only the stack frames at error level. The console gets the exception's full toString in
     * debug mode, or just its message otherwise.
     */
    private void printMessage(Exception e) {
        logger.error(stackTraceToString(e));
        if (APIGatewayUtilityStartup.DEBUG) {
            System.out.println(e);
        } else {
            System.out.println(e.getMessage());
        }
    }

    private void printMessage(String message) {
        logger.info(message);
        System.out.println(message);
    }

    /**
     * Always logged at debug level; echoed to the console only when the utility runs with DEBUG
     * enabled.
     */
    private void printDebugMessage(String message) {
        logger.debug(message);
        if (APIGatewayUtilityStartup.DEBUG) {
            System.out.println(message);
        }
    }

    /**
     * Substitutes the tenant for the {0} placeholder and appends a wildcard, e.g.
     * gateway_{0}_audit with tenant 10001 becomes gateway_10001_audit*.
     */
    private String formIndexName(String indexNameFormat, String tenantName) {
        return indexNameFormat.replace("{0}", tenantName) + "*";
    }

    /**
     * Opens with allowNoIndices set to true, so a tenant pattern that currently matches nothing is
     * accepted by the request.
     */
    public void openIndices(GatewayDataStoreClient client, String tenantName) throws Exception {
        openIndices(true, client, tenantName);
    }

    /**
     * Like closeIndices, prints and rethrows on failure; restoreSameTenantSnapshot calls it from a
     * finally block and turns a failure into a hint to run the open_indices command.
     */
    public void openIndices(boolean allowNoIndices, GatewayDataStoreClient client, String tenantName) throws Exception {
        try {
            logger.info("Executing open index for index: " + GATEWAY + ", allowNoIndices " + allowNoIndices);
            client.openIndex(allowNoIndices, new String[]{BackupAndRestoreUtil.getGatewayIndices(tenantName)});
            logger.info("Opened index successfully");
        } catch (Exception e) {
            printMessage(e);
            throw e;
        }
    }

    /**
     * Reduces the IN_PROGRESS snapshots of the repository to their names; errors inside
     * snapShotListBasedOnState yield an empty list here.
     */
    public List<String> showRepoBasedRunningSnapshots(GatewayDataStoreClient client, String repoName) {
        logger.info("Getting snapshot that are inProgress");
        List<ListSnapshotResponse> runningSnapshots = snapShotListBasedOnState(client, repoName, SnapshotState.IN_PROGRESS.toString());
        List<String> snapshotList = new ArrayList<>();
        for (ListSnapshotResponse snapshot : runningSnapshots) {
            snapshotList.add(snapshot.getSnapshot());
        }
        return snapshotList;
    }

    /**
     * A snapshot is kept when its state's text occurs within the given state string, so passing
     * IN_PROGRESS keeps in-progress snapshots, and a string naming several states keeps all of
     * them. Any failure returns an empty list.
     */
    public List<ListSnapshotResponse> snapShotListBasedOnState(GatewayDataStoreClient client, String repoName, String state) {
        logger.info("Retrieving snapshots based on filter - state : " + state.toString());
        List<ElasticsearchClientImpl.SnapShotInfo> snapshotList = new ArrayList<>();
        try {
            List<ElasticsearchClientImpl.SnapShotInfo> allSnapShot = client.getAllSnapShot(repoName);
            for (ElasticsearchClientImpl.SnapShotInfo snapshot : allSnapShot) {
                if (state.contains(snapshot.getState().toString()))
                    snapshotList.add(snapshot);
            }
            return getFormattedList(snapshotList);
        } catch (Exception ex) {
            printMessage(ex);
            return Collections.emptyList();
        }
    }

    /**
     * Passes the client's status response through unchanged; an exception is printed and turned
     * into null.
     */
    public SnapshotStatusResponse snapshotStatus(GatewayDataStoreClient client, String repositoryName, String snapshotName) {
        logger.info("Retrieving status of snapshotName: " + snapshotName + " ,repoName: " + repositoryName);
        try {
            SnapshotStatusResponse snapshotStatus = client.getSnapshotStatus(repositoryName, snapshotName);
            return snapshotStatus;
        } catch (Exception e) {
            printMessage(e);
            return null;
        }
    }

    /**
     * Joins only the stack frames, one per line; the exception message and any cause chain are not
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
     * Returns null when the client throws, after printing the exception in the same
     * debug-dependent way as printMessage, but without writing it to the log.
     */
    public RestoreStatusInfo restoreStatus(GatewayDataStoreClient client, String repositoryName, String snapshotName) {
        try {
            RestoreStatusInfo restoreState = client.getRestoreStatus(repositoryName, snapshotName);
            return restoreState;
        } catch (Exception e) {
            if (APIGatewayUtilityStartup.DEBUG) {
                System.out.println(e);
            } else {
                System.out.println(e.getMessage());
            }
            return null;
        }
    }

    /**
     * Returns true only when every requested index type has at least one matching index in the
     * snapshot. For example, requesting analytics and audit against a snapshot holding only
     * analytics indices leaves audit in the difference, so a message naming audit is printed and
     * false is returned. An empty request list, a snapshot without indices, or any exception also
     * yields false.
     */
    public boolean validateIndicesInSnapshotAgainstIndexTypesToRestore(GatewayDataStoreClient client, String repositoryName, String snapshotName, String tenantNameInSnapshot, List<BackupAndRestoreProcessor.ESIndex> indexTypesToRestore) {
        try {
            ElasticsearchClientImpl.SnapShotInfo snapShot = client.getSnapShot(repositoryName, snapshotName);
            List<String> indices = snapShot.getIndices();

            if (CollectionUtils.eitherNullOrEmpty(indexTypesToRestore) || CollectionUtils.eitherNullOrEmpty(indices)) {
                printDebugMessage("Either there are no indices in the given snapshot or the index types to restore is empty. Hence validation failed and terminating restore execution.");
                return false;
            }
            List<String> indicesFromIndexTypesToRestore = indexTypesToRestore.stream().flatMap(type -> type.listAllIndices(tenantNameInSnapshot)).collect(Collectors.toList());
            indexTypesToRestore.stream().forEach(t -> indicesFromIndexTypesToRestore.addAll(t.listAllIndices(tenantNameInSnapshot).collect(Collectors.toList())));

            // Index types are detected by prefix against names built from the tenant as recorded
            // in the snapshot, not the current tenant, because the snapshot's indices still carry
            // the old tenant name.
            Set<BackupAndRestoreProcessor.ESIndex> indexTypesInSnapshot = getIndexTypesFromIndices(tenantNameInSnapshot, indices);

            printDebugMessage("Index types in snapshot: "+org.apache.commons.lang3.StringUtils.join(indexTypesInSnapshot.stream().sorted().collect(Collectors.toList()),", "));

            // A copy is used for the set difference so that removeAll does not change the caller's
            // list of types to restore.
            HashSet<BackupAndRestoreProcessor.ESIndex> indexTypesCopy = new HashSet<>(indexTypesToRestore);
            printDebugMessage("Index types to restore : "+org.apache.commons.lang3.StringUtils.join(indexTypesCopy.stream().sorted().collect(Collectors.toList()),", "));
            indexTypesCopy.removeAll(indexTypesInSnapshot);
            if (indexTypesCopy.isEmpty()) {
                return true;
            }
            printMessage("The snapshot does not contain the index type(s): " + org.apache.commons.lang3.StringUtils.join(indexTypesCopy.stream().sorted().collect(Collectors.toList()), ", ") + ". Hence the restore operation cannot proceed. Remove the unavailable index types from the -include parameter to restore from this snapshot.");
        } catch (Exception e) {
            printMessage("Error occurred while validating the indices in the snapshot against the given index types to restore.");
            printMessage(e);
        }
        return false;
    }

    /**
     * A type counts as present when any index name starts with any of the names the type lists for
     * this tenant. For example, an index gateway_t1_analytics_x matches a type whose list contains
     * gateway_t1_analytics. Every ESIndex value is tested, so the result can hold several types.
     */
    private Set<BackupAndRestoreProcessor.ESIndex> getIndexTypesFromIndices(String tenantNameInSnapshot, List<String> indices) {
        Set<BackupAndRestoreProcessor.ESIndex> indexTypesInSnapshot = Arrays.stream(BackupAndRestoreProcessor.ESIndex.values()).filter(type -> {
            List<String> snapshotIndicesList = type.listAllIndices(tenantNameInSnapshot).collect(Collectors.toList());
            return indices.stream().filter(index -> snapshotIndicesList.stream().filter(i -> index.startsWith(i)).findAny().isPresent()).findAny().isPresent();
        }).collect(Collectors.toSet());
        return indexTypesInSnapshot;
    }

    /**
     * Chooses the different-tenant route only when the snapshot's tenant is non-empty and differs
     * from the current one; otherwise, including when the snapshot tenant is null or empty, it
     * runs the same-tenant restore, which alone honours waitForCompletion.
     */
    public ElasticsearchClientImpl.RestoreResponse restoreSnapshot(GatewayDataStoreClient client, String repositoryName, String snapshotName, String tenantName, String snapshotTenantName, boolean waitForCompletion, List<BackupAndRestoreProcessor.ESIndex> indexTypesToRestore, boolean canRestoreClusterState) {
        if (CollectionUtils.neitherNullNorEmpty(snapshotTenantName) && !snapshotTenantName.equals(tenantName)) {
            return restoreDifferentTenantSnapshot(client, repositoryName, snapshotName, tenantName, snapshotTenantName, indexTypesToRestore, canRestoreClusterState);
        }
        return restoreSameTenantSnapshot(client, tenantName, repositoryName, snapshotName, indexTypesToRestore, waitForCompletion, canRestoreClusterState);
    }

    /**
     * Restores each requested type from the snapshot into fresh suffixed indices and
     * post-processes them, returning one response per type. When the tenants differ, dashboard is
     * removed from the caller's own list before the loop, and removing the last type yields a
     * single NOTHING_TO_RESTORE response. An empty or null list yields no responses at all.
     */
    public List<ElasticsearchClientImpl.RestoreResponse> restoreAndMergeSnapshot(GatewayDataStoreClient client, List<BackupAndRestoreProcessor.ESIndex> indexTypesToMerge, String repositoryName, String snapshotName, String tenantName, String snapshotTenantName, boolean canRestoreClusterState) {
        List<ElasticsearchClientImpl.RestoreResponse> responses = new ArrayList<>();
        if (CollectionUtils.isEmpty(indexTypesToMerge)) {
            return responses;
        } else if (CollectionUtils.neitherNullNorEmpty(snapshotTenantName) && !snapshotTenantName.equals(tenantName) && indexTypesToMerge.contains(BackupAndRestoreProcessor.ESIndex.dashboard)) {
            indexTypesToMerge.remove(BackupAndRestoreProcessor.ESIndex.dashboard);
            printDebugMessage("The dashboard index cannot be restored/merged from a different source. Hence this will be skipped during restore.");

            if (indexTypesToMerge.isEmpty()) {
                responses.add(new ElasticsearchClientImpl.RestoreResponse(null, repositoryName, snapshotName, STATUS_NOTHING_TO_RESTORE, null, "There are no index types to restore and merge with."));
                return responses;
            }
        }
        // One suffix is generated for the whole merge, so every index restored in this run ends
        // with the same six characters.
        String indexSuffix = generateIndexSuffix(client);
        for (BackupAndRestoreProcessor.ESIndex indexType : indexTypesToMerge) {
            // restoreSnapshotToNewIndex never returns null, since its finally block supplies a
            // RESTORE_FAILED response, so setting the index type and reading the status here are
            // always possible.
            ElasticsearchClientImpl.RestoreResponse restoreSnapshotResponse = restoreSnapshotToNewIndex(client, repositoryName, snapshotName, tenantName, snapshotTenantName, indexType.toString(), indexSuffix, canRestoreClusterState);
            restoreSnapshotResponse.setIndexType(indexType.toString());
            responses.add(restoreSnapshotResponse);

            //Below code is the additional processing done after script successfully restores data to new indices.
            if(restoreSnapshotResponse.getStatus().equals(STATUS_SUCCESS)){
                restoreSnapshotResponse.setStatus(STATUS_RESTORE_SUCCEEDED);
                printDebugMessage("The restore of "+indexType+" data has completed successfully. Proceeding with the merge of the data...");
                List<String> indices = restoreSnapshotResponse.getIndices();
                if (CollectionUtils.eitherNullOrEmpty(indices)) {
                    String message = "There were no indices restored from the restore operation. Hence no further processing will be done for the "+indexType+" data";
                    restoreSnapshotResponse.setMessage(message);
                    printDebugMessage(message);
                    continue;
                }
                processMergePostRestoreForIndexType(client, tenantName, indexSuffix, indexType, restoreSnapshotResponse, indices);
            }
        }
        return responses;
    }

    // Restores the given snapshot into newly created indices that match with the given index type by appending suffix to indices.
    // E.g. gateway_10001_packages-runtimeevents gets restored to gateway_10001_packages-runtimeevents-wqej.
    private ElasticsearchClientImpl.RestoreResponse restoreSnapshotToNewIndex(GatewayDataStoreClient client, String repositoryName, String snapshotName, String tenantName, String snapshotTenantName, String indexType, String indexSuffix, boolean canRestoreClusterState) {
        // Filters the snapshot's indices by the tenant-qualified type before restoring. The name
        // uses the snapshot's tenant when one is given, otherwise the current tenant. For snapshot
        // tenant 10001 and type analytics, the test is the regex gateway_10001_analytics.* and the
        // restore pattern is gateway_10001_analytics*. The restore always waits for completion,
        // and each failure path ends in a response rather than an exception.
        ElasticsearchClientImpl.RestoreResponse restoreResponse = null;
        try {
            ElasticsearchClientImpl.SnapShotInfo snapshotInfo = client.getSnapShot(repositoryName, snapshotName);
            if (CollectionUtils.eitherNullOrEmpty(snapshotInfo.getIndices())) {
                String message = "There is no data available in the given backup file '" + snapshotName + "'. Hence the restore operation cannot proceed.";
                return new ElasticsearchClientImpl.RestoreResponse(null, repositoryName, snapshotName, STATUS_NOTHING_TO_RESTORE, indexType, message);
            }
            StringBuilder builder = new StringBuilder();
            builder.append(INDEX_PREFIX_GATEWAY).append((snapshotTenantName != null && !snapshotTenantName.isEmpty()) ? snapshotTenantName : tenantName).append('_').append(indexType);
            String indexMatcherRegex = builder.toString().concat(".*");
            List<String> indicesMatchingType = snapshotInfo.getIndices().stream().filter(s -> s.matches(indexMatcherRegex)).collect(Collectors.toList());
            if (CollectionUtils.eitherNullOrEmpty(indicesMatchingType)) {
                String message = "No indices in the backup file matched the given index type '" + indexType + "'. Hence, the restore operation cannot be done.";
                return new ElasticsearchClientImpl.RestoreResponse(null, repositoryName, snapshotName, STATUS_NOTHING_TO_RESTORE, indexType, message);
            }
            printDebugMessage("Number of indices in the backup file: " + snapshotInfo.getIndices().size());
            printDebugMessage("Number of indices in the backup file matching the given index type '" + indexType + "': " + indicesMatchingType.size());
            printDebugMessage("About to trigger the restore operation....");
            // The same builder, regex suffix excluded, becomes the wildcard index pattern sent in
            // the restore request, so the filtered check above and the request select the same
            // indices.
            builder.append('*');
            ElasticsearchClientImpl.RestoreRequest request = constructRequestForRestoreAndMerge(indexSuffix, tenantName, snapshotTenantName, builder.toString(), canRestoreClusterState);
            restoreResponse = client.restoreSnapShot(repositoryName, snapshotName, request, true);
            if (restoreResponse == null) {
                String message = "The restore operation completed but did not return any response. Hence, the program execution cannot proceed further.";
                return new ElasticsearchClientImpl.RestoreResponse(null, repositoryName, snapshotName, STATUS_RESTORE_FAILED, indexType, message);
            }
            printDebugMessage("The restore operation completed. Status of the restore operation: " + restoreResponse.getStatus());
            printDebugMessage("----------- List of indices restored -----------");
            printDebugMessage(restoreResponse.getIndices() != null ? org.apache.commons.lang3.StringUtils.join(restoreResponse.getIndices(), ',') : "N/A");
            printDebugMessage("------------------------------------------------");
        } catch (IOException ex) {
            printMessage("\nUnable to restore the " + snapshotName + " file");
            printMessage("Error message: " + ExceptionUtils.getMessage(ex) + ", Root Cause: " + ExceptionUtils.getRootCauseMessage((ex)));
            printMessage("Try again later with the '-sync false' option or ");
            printMessage("Try to restore any other successfully backed up file. Tip: Run 'list backup' command to view and identify the suitable backup file");
            printDebugMessage(ExceptionUtils.getStackTrace(ex));
        } catch (Exception ex) {
            printMessage("\nUnable to restore the " + snapshotName + " file");
            printMessage("Error message: " + ExceptionUtils.getMessage(ex) + ", Root Cause: " + ExceptionUtils.getRootCauseMessage((ex)));
            printMessage("Try to restore any other successfully backed up file. Tip: Run 'list backup' command to view and identify the suitable backup file");
            printDebugMessage(ExceptionUtils.getStackTrace(ex));
        } finally {
            // A return inside the try has already fixed its value before this block runs, so this
            // fallback only applies when an exception left the response unset.
            if (restoreResponse == null) {
                String message = "The restore operation completed but did not return any response. Hence, the program execution cannot proceed further.";
                restoreResponse = new ElasticsearchClientImpl.RestoreResponse(null, repositoryName, snapshotName, STATUS_RESTORE_FAILED, indexType, message);
            } else if (!restoreResponse.getStatus().equals(STATUS_SUCCESS)) {
                printMessage("Restore was unsuccessful. More detailed information on the reason for failure can be found in the elasticsearch logs.");
            }
        }
        return restoreResponse;
    }

    /**
     * Builds the restore request for the plain restore routes. Index patterns come from each
     * type's listAllIndicesAsRegex with a null tenant argument, and unavailable indices are
     * ignored. When the tenants differ, indices are renamed so the second underscore-separated
     * part becomes the current tenant, e.g. gateway_t1_analytics becomes gateway_t2_analytics. The
     * same-tenant route passes null tenants, so no rename is set.
     */
    private ElasticsearchClientImpl.RestoreRequest constructRequestForRestore(List<BackupAndRestoreProcessor.ESIndex> indexTypesToRestore, String tenantName, String snapshotTenantName, boolean canRestoreClusterState, boolean canIncludeAliases) throws JsonProcessingException {
        ElasticsearchClientImpl.RestoreRequest request = new ElasticsearchClientImpl.RestoreRequest();
        List<String> indices = new ArrayList<>();
        if (CollectionUtils.neitherNullNorEmpty(indexTypesToRestore)) {
            for (BackupAndRestoreProcessor.ESIndex esIndex : indexTypesToRestore) {
                indices.addAll(esIndex.listAllIndicesAsRegex(esIndex, null));
            }
        }
        request.setIndices(indices);
        request.setIncludeAliases(canIncludeAliases);
        request.setIgnoreUnavailable(true);
        request.setIncludeGlobalState(canRestoreClusterState);
        if (CollectionUtils.neitherNullNorEmpty(snapshotTenantName) && !snapshotTenantName.equals(tenantName)) {
            request.setRenamePattern("gateway_([^_]+)_(.+)");
            request.setRenameReplacement("gateway_" + tenantName + "_$2");
        }
        printRestoreRequestForDebugging(request);
        return request;
    }

    /**
     * Serialises the request with Jackson and prints it only in debug mode; a serialisation error
     * propagates to the caller as JsonProcessingException.
     */
    private void printRestoreRequestForDebugging(ElasticsearchClientImpl.RestoreRequest request) throws JsonProcessingException {
        if (APIGatewayUtilityStartup.DEBUG) {
            ObjectMapper mapper = new ObjectMapper();
            String jsonRequest = mapper.writeValueAsString(request);
            printMessage("-----------------Restore Request-------------------");
            printMessage(jsonRequest);
            printMessage("---------------------------------------------------");
        }
    }

    /**
     * Renames every restored index into a new suffixed name. The pattern captures the tenant ($1),
     * the text up to the first '-' ($2), and an optional '-rest' ($3). With suffix wqej,
     * gateway_10001_packages-runtimeevents becomes gateway_10001_packages-runtimeevents-wqej, and
     * gateway_10001_log becomes gateway_10001_log-wqej. When the tenants differ, the literal
     * current tenant replaces $1. Aliases are excluded, so they are rebuilt afterwards.
     */
    public ElasticsearchClientImpl.RestoreRequest constructRequestForRestoreAndMerge(String indexSuffix, String tenantName, String snapshotTenantName, String indexPattern, boolean canRestoreClusterState) throws JsonProcessingException {

        StringBuilder replacementPatternBuilder = new StringBuilder();
        replacementPatternBuilder.append(INDEX_PREFIX_GATEWAY);

        if (CollectionUtils.neitherNullNorEmpty(snapshotTenantName) && !snapshotTenantName.equals(tenantName)) {
            replacementPatternBuilder.append(tenantName);
        } else {
            replacementPatternBuilder.append("$1");
        }

        replacementPatternBuilder.append("_$2$3-").append(indexSuffix);

        ElasticsearchClientImpl.RestoreRequest request = new ElasticsearchClientImpl.RestoreRequest();
        request.setIndices(Collections.singletonList(indexPattern));
        request.setIncludeAliases(false);
        request.setIncludeGlobalState(canRestoreClusterState);
        request.setRenamePattern("gateway_([^_]+)_([^-]+)(-(.+))?");
        printDebugMessage("The indices will be restored with the pattern " + replacementPatternBuilder.toString());
        request.setRenameReplacement(replacementPatternBuilder.toString());
        printRestoreRequestForDebugging(request);
        return request;
    }

    /**
     * Draws six random lowercase alphanumeric characters until no existing index name ends with
     * them. If listing indices fails, the list stays null and the first candidate is accepted
     * unchecked.
     */
    private String generateIndexSuffix(GatewayDataStoreClient client) {
        List<String> allIndices = null;
        try {
            allIndices = client.listAllIndices();
        } catch (Exception e) {
            printDebugMessage(ExceptionUtils.getStackTrace(e));
        }

        while (true) {
            String generatedSuffix = RandomStringUtils.randomAlphanumeric(6).toLowerCase();
            boolean doesSuffixExist = allIndices != null && !allIndices.isEmpty() && allIndices.stream().anyMatch(s -> s.endsWith(generatedSuffix));
            if (!doesSuffixExist) {
                return generatedSuffix;
            }
        }
    }

    /**
     * Errors from write-blocking and from alias creation are gathered separately and joined,
     * write-block errors first. Any collected text switches the response to
     * ERRORS_IN_SETTING_ALIAS with that text as the message; otherwise the status is left for the
     * caller to set.
     */
    private void makeIndicesReadOnlyAndCreateAliases(GatewayDataStoreClient client, ElasticsearchClientImpl.RestoreResponse restoreResponse, List<String> indices, String indexSuffix) {
        /* Blocks the writes on each restored index and aliases it to an existing alias that prefixes the index name,
           or else to the index name up to the first '-', with a trailing numeric timestamp part removed. */

        StringBuilder aliasCreationErrorBuilder = new StringBuilder();
        StringBuilder indexReadOnlyErrorBuilder = new StringBuilder();
        final String payload = "{ \"index.blocks.write\": true }";
        // Aliases are fetched once before the loop, so aliases created for earlier indices in this
        // loop are not considered when choosing later ones.
        List<String> aliases = getAllAliasesInEs(client);
        for (String indexName : indices) {
            printDebugMessage("Blocking the writes for the index: " + indexName);
            try {
                client.updateSettings(indexName, payload);
                // For gateway_t1_log_12345-ab12cd the fallback cuts at the first '-' to get
                // gateway_t1_log_12345, sees that the part after the last '_' is all digits, and
                // uses gateway_t1_log. For gateway_t1_audit-ab12cd, audit is not numeric, so the
                // alias is gateway_t1_audit. A name with no '-' makes substring throw, which lands
                // in the catch below with the write-block errors.
                String alias = aliases.stream().filter(a -> indexName.startsWith(a)).findAny().orElseGet(() -> {
                    String aliasName = indexName.substring(0, indexName.indexOf("-"));
                    String epochTimestamp = aliasName.substring(aliasName.lastIndexOf("_") + 1);
                    return epochTimestamp.matches("[\\d]+") ? (aliasName.substring(0, aliasName.indexOf("_" + epochTimestamp))) : aliasName;
                });
                printDebugMessage("Creating alias " + alias + " for index " + indexName);
                // The alias is created as a non-write alias, so writes through it continue to go
                // to whichever index already holds the write role.
                boolean isSuccessful = createIndexAlias(client, indexName, alias, false);
                if (!isSuccessful) {
                    aliasCreationErrorBuilder.append("Alias ").append(alias).append(", ").append("Index ").append(indexName).append(", ").append("Status: Alias creation failure").append('\n');
                }
            } catch (Exception e) {
                String errorMessage = "An error occurred while blocking the writes for the index " + indexName;
                indexReadOnlyErrorBuilder.append(errorMessage).append(": ").append(ExceptionUtils.getMessage(e)).append('\n');
                printMessage(errorMessage);
                printMessage("Error Message: " + e.getMessage());
                printDebugMessage(ExceptionUtils.getStackTrace(e));
            }
        }
        indexReadOnlyErrorBuilder.append(aliasCreationErrorBuilder);
        if (CollectionUtils.neitherNullNorEmpty(indexReadOnlyErrorBuilder.toString())) {
            restoreResponse.setStatus(STATUS_ERRORS_IN_SETTING_ALIAS);
            restoreResponse.setMessage(indexReadOnlyErrorBuilder.toString());
        }
    }

    /**
     * Flattens the alias names of every index into one list, skipping indices whose alias entry is
     * null. A failure is printed and gives an empty list, so every index then falls back to the
     * alias derived from its own name.
     */
    private List<String> getAllAliasesInEs(GatewayDataStoreClient client) {
        List<String> aliasesList = new ArrayList<>();
        try {
            Map<String, ElasticsearchClientImpl.IndexAliases> aliases = client.getAllAliases();
            if (aliases != null && !aliases.isEmpty()) {
                aliases.values().forEach(indexAliases -> Optional.ofNullable(indexAliases).map(a -> a.getAliases()).ifPresent(a -> aliasesList.addAll(a.keySet())));
            }
        } catch (Exception e) {
            printMessage("An error occurred while getting all the aliases in the elasticsearch.");
            printMessage(e);
        }
        return aliasesList;
    }

    /**
     * Only analytics, audit and log types are write-blocked and aliased; other types keep the
     * RESTORE_SUCCEEDED status set by the caller. MERGE_SUCCEEDED is set only when the alias step
     * recorded no errors.
     */
    private void processMergePostRestoreForIndexType(GatewayDataStoreClient client, String tenantName, String indexSuffix, BackupAndRestoreProcessor.ESIndex indexType, ElasticsearchClientImpl.RestoreResponse restoreSnapshotResponse, List<String> indices)  {

        switch (indexType.toString()) {
            case INDEX_TYPE_ANALYTICS:
            case INDEX_TYPE_AUDIT:
            case INDEX_TYPE_LOG:
                printDebugMessage("Checking if there are aliases to be added to the restored indices...");
                makeIndicesReadOnlyAndCreateAliases(client, restoreSnapshotResponse, indices, indexSuffix);
                if (!restoreSnapshotResponse.getStatus().equals(STATUS_ERRORS_IN_SETTING_ALIAS)) {
                    restoreSnapshotResponse.setStatus(STATUS_MERGE_SUCCEEDED);
                    restoreSnapshotResponse.setMessage("The newly restored data has been successfully aggregated with the existing data in the elasticsearch.");
                }
                break;
        }
    }


    /**
     * Order matters. Indices are closed first, and failing to close returns CANNOT_CLOSE_INDICES
     * before anything is deleted. Then analytics, audit and log indices are deleted and the
     * restore is sent with aliases included. Indices are reopened in a finally block whether the
     * restore worked or not, and the outer finally replaces a missing response with
     * RESTORE_FAILED.
     */
    private ElasticsearchClientImpl.RestoreResponse restoreSameTenantSnapshot(GatewayDataStoreClient client, String tenantName, String repositoryName, String snapshotName, List<BackupAndRestoreProcessor.ESIndex> indexTypesToRestore, boolean waitForCompletion, boolean canRestoreClusterState) {
        ElasticsearchClientImpl.RestoreResponse restoreResponse = null;
        try {
            try {
                closeIndices(client, tenantName);
            } catch (Exception ex) {
                printMessage("\nUnable to restore the " + snapshotName + " file");
                return new ElasticsearchClientImpl.RestoreResponse(null, repositoryName, snapshotName,"CANNOT_CLOSE_INDICES", null, ExceptionUtils.getMessage(ex));
            }
            try {
                deleteAnalyticsAuditLogIndices(client, tenantName, indexTypesToRestore);
                // Null tenants make constructRequestForRestore skip the rename, so indices come
                // back under the names stored in the snapshot.
                ElasticsearchClientImpl.RestoreRequest request = constructRequestForRestore(indexTypesToRestore, null, null, canRestoreClusterState, true);
                restoreResponse = client.restoreSnapShot(repositoryName, snapshotName, request, waitForCompletion);
            } catch (IOException ex) {
                printMessage("\n Unable to restore the " + snapshotName + " file");
                if (waitForCompletion) {
                    printMessage("Try again later with the '-sync false' option or ");
                }
                printMessage("\n Try to restore any other successfully backed up file. Tip: Run 'list backup' command to view and identify the suitable backup file");
                logger.error(stackTraceToString(ex));
            } catch (Exception ex) {
                printMessage("\n Unable to restore the " + snapshotName + " file");
                printMessage("\n Try to restore any other successfully backed up file. Tip: Run 'list backup' command to view and identify the suitable backup file");
                logger.error(stackTraceToString(ex));
            } finally {
                try {
                    openIndices(client, tenantName);
                } catch (Exception e) {
                    printMessage("\n Unable to restore the " + snapshotName + " file");
                    printMessage("\n Internal server error has occurred. Please run the command 'perform open_indices' to rectify the error");
                }
            }
        } finally {
            if (restoreResponse == null) {
                String message = "The restore operation completed but did not return any response. Hence, the program execution cannot proceed further.";
                restoreResponse = new ElasticsearchClientImpl.RestoreResponse(null, repositoryName, snapshotName, STATUS_RESTORE_FAILED, null, message);
            }
        }
        return restoreResponse;
    }

    /**
     * Removes dashboard from the caller's list, returning NOTHING_TO_RESTORE if nothing else
     * remains. It then deletes the current tenant's indices of the overlapping types, restores
     * with the tenant rename and always waits, and re-points old-tenant aliases on success. The
     * deletion happens before the restore, so a failed restore leaves those types without their
     * previous data, as the printed message says.
     */
    private ElasticsearchClientImpl.RestoreResponse restoreDifferentTenantSnapshot(GatewayDataStoreClient client, String repositoryName, String snapshotName, String tenantName, String snapshotTenantName, List<BackupAndRestoreProcessor.ESIndex> indexTypesToRestore, boolean canRestoreClusterState) {
        if (indexTypesToRestore != null && indexTypesToRestore.contains(BackupAndRestoreProcessor.ESIndex.dashboard)) {
            indexTypesToRestore.remove(BackupAndRestoreProcessor.ESIndex.dashboard);
            printDebugMessage("The dashboard index cannot be restored from a different source. Hence this will be skipped during restore.");
            if (indexTypesToRestore.isEmpty()) {
                return new ElasticsearchClientImpl.RestoreResponse(null, repositoryName, snapshotName, STATUS_NOTHING_TO_RESTORE, null, "There are no index types to restore.");
            }
        }
        ElasticsearchClientImpl.RestoreResponse restoreResponse = null;
        try {
            deleteIndicesInSnapshot(client, repositoryName, snapshotName, tenantName, snapshotTenantName, indexTypesToRestore);
            printDebugMessage("About to trigger the restore operation....");
            ElasticsearchClientImpl.RestoreRequest request = constructRequestForRestore(indexTypesToRestore, tenantName, snapshotTenantName, canRestoreClusterState, true);
            restoreResponse = client.restoreSnapShot(repositoryName, snapshotName, request, true);
            // This early return is not replaced by the finally block, since the finally only
            // reassigns the local variable after the return value has been fixed.
            if (restoreResponse == null) {
                String message = "The restore operation completed but did not return any response. Hence, the program execution cannot proceed further.";
                return new ElasticsearchClientImpl.RestoreResponse(null, repositoryName, snapshotName, STATUS_RESTORE_FAILED, null, message);
            }
            printDebugMessage("The restore operation completed. Status of the restore operation: " + restoreResponse.getStatus());

            printDebugMessage("----------- List of indices restored -----------");
            printDebugMessage(restoreResponse.getIndices() != null ? "" + restoreResponse.getIndices() : "N/A");
            printDebugMessage("------------------------------------------------");

            printDebugMessage("Checking if there are aliases to be added to the restored indices...");
            if (restoreResponse.getStatus().equals(STATUS_SUCCESS)) {
                createMissingAliases(client, tenantName, snapshotTenantName, restoreResponse.getIndices(), restoreResponse);
            } else {
                printMessage("Restore was unsuccessful. Some indices have been deleted to perform the restore operation and those could not be recovered. Please restore the data from the latest backup.");
            }
        } catch (IOException ex) {
            printMessage("\n Unable to restore the " + snapshotName + " file");
            printMessage("Try again later with the '-sync false' option or ");
            printMessage("\n Try to restore any other successfully backed up file. Tip: Run 'list backup' command to view and identify the suitable backup file");
            printDebugMessage(ExceptionUtils.getStackTrace(ex));
        } catch (Exception ex) {
            printMessage("\n Unable to restore the " + snapshotName + " file");
            printMessage("\n Try to restore any other successfully backed up file. Tip: Run 'list backup' command to view and identify the suitable backup file");
            printDebugMessage(ExceptionUtils.getStackTrace(ex));
        } finally {
            if (restoreResponse == null) {
                String message = "The restore operation completed but did not return any response. Hence, the program execution cannot proceed further.";
                restoreResponse = new ElasticsearchClientImpl.RestoreResponse(null, repositoryName, snapshotName, STATUS_RESTORE_FAILED, null, message);
            } else if (!restoreResponse.getStatus().equals(STATUS_SUCCESS)) {
                printMessage("More detailed information on the reason for failure/error can be found in the elasticsearch logs.");
            }
        }
        return restoreResponse;
    }


    /**
     * Deletes only those types that are requested, present in the snapshot under its tenant, and
     * present in the cluster under the current tenant. For example, requesting analytics and audit
     * with a snapshot holding analytics and log, and a cluster holding analytics, deletes only the
     * current tenant's analytics indices, using the type's regex patterns joined by commas in one
     * request. The snapshotIndices list is used only for the logged count.
     */
    private void deleteIndicesInSnapshot(GatewayDataStoreClient client, String repositoryName, String snapshotName, String tenantName, String snapshotTenantName, List<BackupAndRestoreProcessor.ESIndex> indexTypesToRestore) throws Exception {
        List<String> currentIndices = client.listAllIndices();
        Set<BackupAndRestoreProcessor.ESIndex> currentIndexTypes = getIndexTypesFromIndices(tenantName, currentIndices);
        ElasticsearchClientImpl.SnapShotInfo snapshotInfo = client.getSnapShot(repositoryName, snapshotName);
        Set<BackupAndRestoreProcessor.ESIndex> indexTypesInSnapshot = getIndexTypesFromIndices(snapshotTenantName, snapshotInfo.getIndices());
        indexTypesInSnapshot.retainAll(indexTypesToRestore);
        List<String> snapshotIndices = indexTypesInSnapshot.stream().flatMap(type -> type.listAllIndices(tenantName)).collect(Collectors.toList());
        printDebugMessage("Number of indices in the snapshot: " + (snapshotInfo.getIndices() != null ? snapshotInfo.getIndices().size() : 0));
        printDebugMessage("Number of indices that will be restored from snapshot: " + (snapshotIndices != null ? snapshotIndices.size() : 0));
        printDebugMessage("Number of indices from elasticsearch: " + (currentIndices != null ? currentIndices.size() : 0));
        if (currentIndexTypes != null && indexTypesInSnapshot != null) {
            currentIndexTypes.retainAll(indexTypesInSnapshot);
            List<String> indicesToDelete = currentIndexTypes.stream().flatMap(type -> type.listAllIndicesAsRegex(type, tenantName).stream()).collect(Collectors.toList());
            printDebugMessage("Number of indices to be deleted: " + indicesToDelete.size());
            if (!indicesToDelete.isEmpty()) {
                printDebugMessage("Deleting the indices: " + indicesToDelete);
                String commaSeparatedIndices = String.join(",", indicesToDelete);
                client.deleteIndex(commaSeparatedIndices);
            }
        }
    }

    /**
     * Swaps the tenant segment when the whole name fits gateway_<old>_..., e.g.
     * gateway_t1_analytics with t2 becomes gateway_t2_analytics; other names come back unchanged.
     * The old tenant name is placed into the regex as it stands.
     */
    private String replaceTenantName(String index, String oldTenantName, String currentTenantName) {
        String regex = "gateway_" + oldTenantName + "_(.+)";
        String replacement = "gateway_" + currentTenantName + "_$1";
        return index.replaceAll(regex, replacement);
    }

    /**
     * Restored indices keep the aliases stored in the snapshot, which still name the old tenant.
     * For each index, aliases matching gateway_<snapshot tenant>_... are deleted and recreated
     * under the current tenant, and a recorded is_write_index flag is carried over to the new
     * alias. Deletion and creation errors are joined, deletions first, and any text marks the
     * response ERRORS_IN_SETTING_ALIAS.
     */
    private void createMissingAliases(GatewayDataStoreClient client, String tenantName, String snapshotTenantName, List<String> restoredIndices, ElasticsearchClientImpl.RestoreResponse restoreResponse) throws Exception {
        if (CollectionUtils.eitherNullOrEmpty(restoredIndices)) {
            printDebugMessage("There are no restored indices in the response of the restore operation, hence no aliases to re-create.");
            return;
        }
        String regex = "gateway_" + snapshotTenantName + "_(.+)";
        StringBuilder aliasCreationErrorBuilder = new StringBuilder();
        StringBuilder aliasDeletionErrorBuilder = new StringBuilder();
        for (String restoredIndex : restoredIndices) {
            // An exception from fetching alias details is not caught here; it escapes to
            // restoreDifferentTenantSnapshot, whose catch prints a restore failure while keeping
            // the response it already holds.
            Map<String, Object> aliasDetails = client.getAliasDetails(restoredIndex);
            if (aliasDetails == null || aliasDetails.isEmpty()) {
                printDebugMessage("The index " + restoredIndex + " has no aliases to rename/recreate.");
                continue;
            } else {
                Set<String> aliasesToCreate = new HashSet<>();
                Map<String, Boolean> aliasIsIndexWriteMap = new HashMap<>();
                Set<String> aliasesToDelete = aliasDetails.keySet().stream().filter(a -> a.matches(regex)).collect(Collectors.toSet());
                aliasesToDelete.forEach(oldAlias -> {
                    String newAlias = replaceTenantName(oldAlias, snapshotTenantName, tenantName);
                    aliasesToCreate.add(newAlias);
                    Map<String, Object> aliasPropertiesMap = (Map<String, Object>) aliasDetails.get(oldAlias);
                    if (aliasPropertiesMap != null && aliasPropertiesMap.containsKey("is_write_index")) {
                        aliasIsIndexWriteMap.put(newAlias, (Boolean) aliasPropertiesMap.get("is_write_index"));
                    }
                });
                // Old aliases are removed before the new ones are created on the same index, and a
                // failed deletion does not stop the creation step.
                aliasesToDelete.forEach(alias -> deleteIndexAlias(client, aliasDeletionErrorBuilder, restoredIndex, alias));
                aliasesToCreate.forEach(alias -> checkAndCreateIndexAlias(client, aliasCreationErrorBuilder, restoredIndex, alias, aliasIsIndexWriteMap));
            }
        }
        aliasDeletionErrorBuilder.append(aliasCreationErrorBuilder);
        if (CollectionUtils.neitherNullNorEmpty(aliasDeletionErrorBuilder.toString())) {
            restoreResponse.setStatus(STATUS_ERRORS_IN_SETTING_ALIAS);
            restoreResponse.setMessage(aliasDeletionErrorBuilder.toString());
        }
    }


    /**
     * An alias that already exists on the index is left as it is and counts as success. The
     * write-index flag is passed only when the old alias recorded one; otherwise the two-argument
     * create is used. A false result or an exception is each recorded as a creation failure.
     */
    private void checkAndCreateIndexAlias(GatewayDataStoreClient client, StringBuilder aliasCreationErrorBuilder, String indexName, String alias, Map<String, Boolean> aliasIsWriteIndexMap) {
        try {
            if (!client.indexAliasExists(indexName, alias)) {
                boolean isSuccessful;
                if (aliasIsWriteIndexMap != null && aliasIsWriteIndexMap.containsKey(alias)) {
                    isSuccessful = client.createIndexAlias(indexName, alias, aliasIsWriteIndexMap.get(alias));
                    printDebugMessage("Creating alias '" + alias + "' with write index set to " + aliasIsWriteIndexMap.get(alias));
                } else {
                    printDebugMessage("Creating alias '" + alias + "' without setting write index.");
                    isSuccessful = client.createIndexAlias(indexName, alias);
                }
                if (!isSuccessful) {
                    printMessage("Index alias '" + alias + "' creation failed for index " + indexName);
                    aliasCreationErrorBuilder.append("Alias ").append(alias).append(", ").append("Index ").append(indexName).append(", ").append("Status: Alias creation failure").append('\n');
                }
            }
        } catch (Exception e) {
            printMessage("An error occurred while creating the alias " + alias + " for the index " + indexName);
            printMessage("Error Message: " + e.getMessage());
            printDebugMessage(ExceptionUtils.getStackTrace(e));
            aliasCreationErrorBuilder.append("Alias ").append(alias).append(", ").append("Index ").append(indexName).append(", ").append("Status: Alias creation failure").append('\n');
        }
    }

    /**
     * A false result from the client and an exception are both recorded as the same
     * deletion-failure line, so the caller treats them alike.
     */
    private void deleteIndexAlias(GatewayDataStoreClient client, StringBuilder aliasDeletionErrorBuilder, String indexName, String alias) {
        try {
            boolean isSuccessful = client.deleteIndexAlias(indexName, alias);
            if (!isSuccessful) {
                aliasDeletionErrorBuilder.append("Alias ").append(alias).append(", ").append("Index ").append(indexName).append(", ").append("Status: Alias deletion failure").append('\n');
            }
        } catch (Exception e) {
            printMessage("An error occurred while deleting the alias " + alias + " for the index " + indexName);
            printMessage("Error Message: " + e.getMessage());
            printDebugMessage(ExceptionUtils.getStackTrace(e));
            aliasDeletionErrorBuilder.append("Alias ").append(alias).append(", ").append("Index ").append(indexName).append(", ").append("Status: Alias deletion failure").append('\n');
        }
    }

    /**
     * Unlike checkAndCreateIndexAlias, this does not check for an existing alias and lets
     * exceptions propagate, which makeIndicesReadOnlyAndCreateAliases catches and reports as a
     * write-block error.
     */
    private boolean createIndexAlias(GatewayDataStoreClient client, String indexName, String alias, boolean isWriteIndex) throws Exception {
        boolean isSuccessful = client.createIndexAlias(indexName, alias, isWriteIndex);
        if (!isSuccessful) {
            printMessage("Index alias '" + alias + "' creation failed for index " + indexName);
        }
        return isSuccessful;
    }
}
