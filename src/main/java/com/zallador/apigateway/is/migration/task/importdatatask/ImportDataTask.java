/*
 * Restores gateway indices from an Elasticsearch snapshot under the current tenant's names, then
 * runs a per-index import sub-workflow for each one on a thread pool. execute picks a snapshot
 * (the named one, or the last one listed), splits its indices into a directly restored group and a
 * group that needs reindexing, and restores each group synchronously with a tenant rename. It then
 * submits one ImportDataThread per index. Each thread builds an IMPORT_DATA sub-context and runs
 * it through a new MigrationTaskManager, raising the shared log state to PARTIAL or FAILURE. The
 * migration config file supplies the thread count and the per-version list of directly restored
 * indices.
 */
package com.zallador.apigateway.is.migration.task.importdatatask;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.core.datastore.RestoreStatusInfo;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.is.migration.MigrationConfigurations;
import com.zallador.apigateway.is.migration.manager.MigrationTaskManager;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowType;
import com.zallador.apigateway.is.migration.task.AbstractMigrationTask;
import com.zallador.apigateway.migration.IndicesType;
import com.zallador.is.apigateway.APIGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

/**
 * Each index from the snapshot ends up in one of three places: restored directly, restored under a
 * "migrated" tenant name for reindexing, or, for dashboard indices outside the direct group,
 * skipped.
 */
public class ImportDataTask extends AbstractMigrationTask {

    public static final String INDEX = "index";
    public static final String REPO_NAME = "repoName";
    public static final String EMPTY = "";
    public static final String SNAPSHOT_NAME = "snapshotName";
    public static final String INDEX_TYPE = "indexType";
    public static final String MAX_DOC_SIZE = "maxDocSize";
    public static final String CONFIG_MAX_THREADS = "max_threads";
    public static final String ES_JVM_STATS_URL = "_nodes/stats/jvm";
    public static final String MEM = "/mem";
    public static final String JVM = "/jvm";
    public static final String HEAP_MAX_IN_BYTES = "/heap_max_in_bytes";
    public static final String VERSION_101 = "10.1";
    public static final String ES_INDEX_PREFIX = "gateway_";
    /**
     * Group 1 is the segment after gateway_ up to the next underscore, and group 2 is everything
     * after it. For tenant t1, gateway_default_abc_x is restored as gateway_t1_abc_x by a simple
     * restore, or as gateway_t1migrated_abc_x for reindexing.
     */
    public static final String RENAME_PATTERN = ES_INDEX_PREFIX + "([^_]+)_(.+)";
    public static final String DASHBOARD = "dashboard";
    public static final String TRUE = "true";
    public static final String ACCEPTED = "ACCEPTED";
    public static final String DONE = "done";
    public static final String FAILURE = "failure";
    public static final String SIMPLE_RESTORE = "simpleRestore";
    public static final String FALSE = "false";
    public static final String ATTACH_ALIAS = "attachAlias";
    public static final String TARGET_INDEX = "targetIndex";
    public static final String MIGRATED_INDEX = "migratedIndex";
    public static final String ANALYTICS = "analytics";
    public static final String AUDIT = "audit";
    public static final String SOLUTIONS = "solutions";
    public static final String LOG = "log";
    public static final String UNDERSCORE = "_";
    public static final String MIGRATED = "migrated";
    public static final String HYPHEN = "-";
    /**
     * Pool size used when max_threads in the config is missing, not a number, zero or negative.
     */
    public static final int MAX_THREADS = 2;
    public static final String ES_DASHBOARD_PREFIX = "_dashboard";

    /**
     * CORE sends every dashboard index to simple restore; any other value, including null, uses
     * the per-version config list. Each submitted index calls toString on it, so it must be set
     * before execute whenever indices are submitted.
     */
    private IndicesType indicesType;
    private static final PGLoggingResources LOG_RES =
        new PGLoggingResources(ImportDataTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
    public void execute(MigrationWorkFlowContext migrationContext) {
        super.execute(migrationContext);

        ExecutorService executorService = null;
        try {
            String repoName = migrationContext.getInputConfig().get(REPO_NAME);

            // Throws when no snapshot is found; the generic catch below turns that into a FAILURE
            // state, and finalizeTask still runs.
            ElasticsearchClientImpl.SnapShotInfo snapshot = getSnapshot(migrationContext, repoName);

            List<String> indices = snapshot.getIndices();
            if (indices == null || indices.isEmpty()) {
                throw new APIGException("No indices retrieved from snapshot");
            }

            // Splitting the indices list to two parts, the ones that needs a simple restore, and the ones which needs
            // reindexing
            List<String> simpleRestoreIndices = indicesType == IndicesType.CORE ?
                getDashboardIndex(indices) :
                getSimpleRestoreIndices(indices);
            // Indices already in the simple group and any name containing "dashboard" are removed.
            // For non-CORE types, a dashboard index that the config list does not match is
            // therefore neither restored nor imported.
            List<String> reindexableIndices =
                indices.stream().filter(i -> !simpleRestoreIndices.contains(i)).filter(j -> !j.contains(DASHBOARD))
                    .collect(Collectors.toList());

            getLog().addLog("Index list: " + String.join(", ", indices), LOG_RES);

            // Get the max threads to spawn
            int maxThreads = getMaxThreads();
            getLog().addLog("Max threads config: " + maxThreads, LOG_RES);

            // Create a thread pool
            executorService =
                Executors.newFixedThreadPool(maxThreads > 0 ? maxThreads : MAX_THREADS);
            Collection<Future<?>> futures = new LinkedList<>();
            // Computed once and passed as a string of megabytes to every thread's sub-context.
            String maxDocSize = computeMaxBatchSize();

            getLog().addLog("Max doc size computed to be: " + maxDocSize + "MB", LOG_RES);

            // For simple restore, restore the indices directly under the tenant's index names
            // Starting the threads to process the restored indices
            if (simpleRestoreIndices != null && !simpleRestoreIndices.isEmpty()) {
                // This operation is synchronous
                restoreIndices(simpleRestoreIndices, repoName, snapshot.getSnapshot(), TRUE);
                // These threads can start on the pool while the reindexing group is still being
                // restored below. A failed restore only sets FAILURE on the log and does not
                // throw, so the threads are submitted anyway.
                for (String index : simpleRestoreIndices) {
                    ImportDataThread importDataThread =
                        new ImportDataThread(migrationContext, indicesType.toString(), index, repoName,
                            snapshot.getSnapshot(), maxDocSize, TRUE);
                    futures.add(executorService.submit(importDataThread));
                }

            }

            // Runs after the simple group's restore has been polled to completion, because
            // restoreIndices blocks until monitorRestore returns.
            if (reindexableIndices != null && !reindexableIndices.isEmpty()) {
                // This operation is synchronous
                // For indices that needs reindexing restore the indices to local node
                restoreIndices(reindexableIndices, repoName, snapshot.getSnapshot(), FALSE);
                for (String index : reindexableIndices) {
                    ImportDataThread importDataThread =
                        new ImportDataThread(migrationContext, indicesType.toString(), index, repoName,
                            snapshot.getSnapshot(), maxDocSize, FALSE);
                    futures.add(executorService.submit(importDataThread));
                }
            }

            // Stops the pool from taking new tasks; tasks already submitted keep running, and the
            // loop below waits for them.
            executorService.shutdown();
            getLog().addLog("Awaiting process completion", LOG_RES);

            // Wait for all threads to complete
            ExecutionException workerFailure = null;
            // Futures are awaited in submission order. A rethrown worker failure lands in the
            // generic catch, which logs its message and sets FAILURE.
            for (Future<?> future : futures) {
                // A thread that throws surfaces here as ExecutionException; the first one is
                // rethrown once every future has been waited for.
                try {
                    future.get();
                } catch (ExecutionException ee) {
                    if (workerFailure == null) {
                        workerFailure = ee;
                    }
                }
            }
            if (workerFailure != null) {
                throw workerFailure;
            }

            getLog().addLog("All process are completed", LOG_RES);
        } catch (InterruptedException ie) {
            getLog().addLog(ie.getMessage(), LOG_RES);
            getLog().setState(MigrationState.FAILURE);
            // Restores the thread's interrupt flag, which catching InterruptedException clears, so
            // the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            getLog().addLog(e.getMessage(), LOG_RES);
            getLog().setState(MigrationState.FAILURE);
        } finally {
            // Also covers exceptions thrown before the shutdown in the try block, so pool threads
            // are not left accepting work.
            if (executorService != null) {
                executorService.shutdown();
            }
        }

        // Reached on success and on every caught failure, because neither catch rethrows.
        finalizeTask();
    }

    /**
     * Blocks until Elasticsearch reports the restore as complete, or returns at once if the
     * request is not ACCEPTED. Both failure paths set FAILURE on the log instead of throwing.
     * simpleRestore is the string "true" or "false", and it picks both the rename target and the
     * log message.
     */
    private void restoreIndices(List<String> indices, String repo, String snapshot, String simpleRestore)
        throws Exception {

        ElasticsearchClientImpl client = getESClient();

        ElasticsearchClientImpl.RestoreRequest restoreRequest =
            getRestoreRequest(indices, getTenantId(), simpleRestore);

        ElasticsearchClientImpl.RestoreResponse restoreResponse =
            client.restoreSnapShot(repo, snapshot, restoreRequest, false);

        String simpleRestoreMsg = TRUE.equals(simpleRestore) ?
            "Restore Job is complete for direct restore indices" :
            "Restore Job is complete for indices requiring reindexing";

        if (ACCEPTED.equals(restoreResponse.getStatus())) {
            getLog().addLog("The restore request is accepted, waiting for it to complete", LOG_RES);

            // A false result has already set FAILURE and logged it inside monitorRestore, so only
            // success is logged here.
            if (monitorRestore(client, repo, snapshot)) {
                getLog().addLog(simpleRestoreMsg, LOG_RES);
            }
        } else {
            getLog().addLog("Restore Job has failed on submit", LOG_RES);
            getLog().setState(MigrationState.FAILURE);
        }
    }


    // Monitors the restore job, checks status every 2 seconds
    private boolean monitorRestore(ElasticsearchClientImpl client, String repo, String snapshot) throws Exception {

        RestoreStatusInfo esRecoveryStatus;
        // Sleeps before every poll, including the first, so each restore waits at least two
        // seconds. The loop ends only when the status reports completion or a call throws.
        do {
            Thread.sleep(2000);
            esRecoveryStatus = client.getRestoreStatus(repo, snapshot);
        } while (!esRecoveryStatus.isCompleted());

        getLog().addLog("Index restoration complete", LOG_RES);

        // Failure is detected by the substring "failed" in the status message of a completed
        // restore.
        if (esRecoveryStatus.getMessage().contains("failed")) {
            getLog().addLog("Restore Job has failed while processing", LOG_RES);
            getLog().setState(MigrationState.FAILURE);
            return false;
        }

        return true;
    }

    /**
     * Builds an Elasticsearch rename-on-restore request. With tenant t1, gateway_default_abc
     * becomes gateway_t1_abc when simpleRestore is "true", and gateway_t1migrated_abc otherwise.
     */
    private ElasticsearchClientImpl.RestoreRequest getRestoreRequest(List<String> indices, String tenant,
                                                                     String simpleRestore) {
        ElasticsearchClientImpl.RestoreRequest restoreRequest = new ElasticsearchClientImpl.RestoreRequest();
        restoreRequest.setIndices(indices);
        restoreRequest.setRenamePattern(RENAME_PATTERN);

        if (TRUE.equals(simpleRestore)) {
            // For simple restore, no renaming other than tenant id
            restoreRequest.setRenameReplacement(ES_INDEX_PREFIX + tenant + "_$2");
        } else {
            // Suffix the tenant with migrated for reindexing
            restoreRequest.setRenameReplacement(ES_INDEX_PREFIX + tenant + MIGRATED + "_$2");
        }
        return restoreRequest;
    }

    /**
     * Reads the config file for the current source version and keeps each snapshot index that
     * contains any configured entry as a substring.
     */
    private List<String> getSimpleRestoreIndices(List<String> indices) throws APIGException {
        List<String> restoreListFromConfig = getRestoreIndexListFromConfiguration();

        return indices.stream().filter(i -> isRestore(restoreListFromConfig, i)).collect(Collectors.toList());
    }

    /**
     * Matches "dashboard" anywhere in the name, not only as a whole segment.
     */
    private List<String> getDashboardIndex(List<String> indices) {
        return indices.stream().filter(i -> i.contains(DASHBOARD)).collect(Collectors.toList());
    }

    // Compute the max doc batch size for the ES task
    private String computeMaxBatchSize() throws APIGException {
        // getNodesStats is called with the nodes JVM stats path; the returned node's children are
        // iterated below.
        JsonNode nodeStats = getESClient().getNodesStats(ES_JVM_STATS_URL);
        int heapMax = 0;
        // heapMax is overwritten on each pass, so the last child iterated decides the result.
        // Jackson's at() returns a missing node for an absent path, and asLong on it gives 0, so
        // such a child yields 0.
        for (JsonNode node : nodeStats) {
            JsonNode jvm = node.at(JVM);
            JsonNode jvmMem = jvm.at(MEM);
            // Bytes are divided down to whole megabytes in long arithmetic before the int cast.
            // For example, 1073741824 bytes gives 1024.
            heapMax = (int) (jvmMem.at(HEAP_MAX_IN_BYTES).asLong() / (1024 * 1024));
        }

        // Nine percent of the heap, rounded down. 1024 MB gives floor(92.16) = 92, returned as
        // "92"; no node data gives "0".
        return "" + (int) Math.floor(0.09 * heapMax);
    }

    // Gets the snapshot based on snapshot name. If not provided take the latest snapshot from the set
    private ElasticsearchClientImpl.SnapShotInfo getSnapshot(MigrationWorkFlowContext migrationContext, String repoName)
        throws Exception {
        ElasticsearchClientImpl client = getESClient();
        if (client == null) {
            throw new APIGException("Unable to get hold of ES Client");
        }
        String snapshotName = migrationContext.getInputConfig().get(SNAPSHOT_NAME);

        ElasticsearchClientImpl.SnapShotInfo snapshotInfo;
        // A null or whitespace-only name falls back to the last snapshot in the repository
        // listing.
        if (snapshotName == null || "".equals(snapshotName.trim())) {
            getLog().addLog("Snapshot name not provided, finding the last snapshot", LOG_RES);
            snapshotInfo = getLastSnapshot(client, repoName);
            String sShot = snapshotInfo != null ? snapshotInfo.getSnapshot() : "";
            getLog().addLog("Last snapshot found to be: " + sShot, LOG_RES);
        } else {
            snapshotInfo = client.getSnapShot(repoName, snapshotName);
        }

        if (snapshotInfo == null) {
            // Reached when the named snapshot is not found or the repository lists none; the
            // message then shows snapshotName as null or blank.
            throw new APIGException("Unable to retrieve snapshot: " + snapshotName + " from repo: " + repoName);
        }
        return snapshotInfo;
    }

    // Gets the last snapshot from the set
    private ElasticsearchClientImpl.SnapShotInfo getLastSnapshot(ElasticsearchClientImpl client, String repoName)
        throws Exception {
        List<ElasticsearchClientImpl.SnapShotInfo> allSnapshot = client.getAllSnapShot(repoName);
        if (allSnapshot == null || allSnapshot.isEmpty()) {
            return null;
        }
        // "Last" is the final element in the order getAllSnapShot returns, so choosing the newest
        // snapshot depends on that order.
        return allSnapshot.get(allSnapshot.size() - 1);
    }

    // Runnable class to represent the individual reindexer tasks for indices
    private class ImportDataThread implements Runnable {

        // Migration Context
        private MigrationWorkFlowContext context;
        private String index;
        private String repoName;
        private String snapshotName;
        private String indexType;
        private String maxDocSize;
        private String simpleRestore;

        ImportDataThread(MigrationWorkFlowContext ctx, String indexType, String index, String repoName,
                         String snapshotName, String maxDocSize, String simpleRestore) {
            this.context = ctx;
            this.index = index;
            this.repoName = repoName;
            this.snapshotName = snapshotName;
            this.indexType = indexType;
            this.maxDocSize = maxDocSize;
            this.simpleRestore = simpleRestore;
        }

        @Override
        public void run() {
            // Created inside run because SimpleDateFormat is not thread-safe and several instances
            // run at once.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            getLog().addLog("Process started for index: " + this.index + " at " + sdf
                .format(new Date()) + " Thread Id: " + Thread.currentThread().getId(), LOG_RES);

            // Create sub workflow context, create a new task manager and pass the context to do the import data
            MigrationWorkFlowContext subFlowContext = new MigrationWorkFlowContext();
            subFlowContext.setWorkFlow(MigrationWorkFlowType.IMPORT_DATA);
            subFlowContext.addInputConfig(INDEX, this.index);
            subFlowContext.addInputConfig(REPO_NAME, this.repoName);
            subFlowContext.addInputConfig(SNAPSHOT_NAME, this.snapshotName);
            subFlowContext.addInputConfig(INDEX_TYPE, this.indexType);
            subFlowContext.addInputConfig(MAX_DOC_SIZE, this.maxDocSize);
            subFlowContext.addInputConfig(SIMPLE_RESTORE, this.simpleRestore);
            // With tenant t1 and index gateway_default_abc-1, the target is gateway_t1_abc. The
            // locally restored index is gateway_t1_abc-1 for a simple restore, or
            // gateway_t1migrated_abc-1 for reindexing.
            subFlowContext.addInputConfig(TARGET_INDEX, getTargetAliasIndexName(this.index));
            subFlowContext.addInputConfig(MIGRATED_INDEX, getLocallyRestoredIndex(this.index, this.simpleRestore));

            // Simple restored indices get the alias attached
            if (TRUE.equals(this.simpleRestore)) {
                subFlowContext.addInputConfig(ATTACH_ALIAS, TRUE);
            }
            // Every thread adds its sub-context to the same parent context and links back to it.
            this.context.addSubWorkFlowContext(subFlowContext);
            subFlowContext.setParent(this.context);
            MigrationTaskManager manager = new MigrationTaskManager();
            // The state checked below is whatever the sub-context holds once processWorkFlow
            // returns.
            manager.processWorkFlow(subFlowContext);

            // Check if any child tasks have failed
            synchronized (ImportDataTask.this) {
                if (!MigrationState.FAILURE
                    .equals(ImportDataTask.this.getLog().getState()) && (MigrationState.PARTIAL
                    .equals(subFlowContext.getWorkFlowState()) || MigrationState.FAILURE
                    .equals(subFlowContext.getWorkFlowState()))) {
                    ImportDataTask.this.getLog().setState(subFlowContext.getWorkFlowState());
                }
            }

            ImportDataTask.this.getLog().addLog(
                "Process completed for index: " + this.index + " at " + sdf.format(new Date()) + " Thread Id: " + Thread
                    .currentThread().getId(), LOG_RES);
        }

        // Determine the index(suffixed with migrated) to be used for local restore settings/mappings comparison
        private String getLocallyRestoredIndex(String index, String simpleRestore) {
            // This mirrors RENAME_PATTERN: token 1 is the same underscore-free segment the restore
            // replaced, so the name matches what the restore created. A name with no underscore
            // has a single token, and the assignment below throws.
            String tenant = getTenantId();
            String[] tokens = index.split(UNDERSCORE);
            tokens[1] = tenant;

            if (!TRUE.equals(simpleRestore)) {
                tokens[1] = tenant + MIGRATED;
            }

            return String.join(UNDERSCORE, tokens);
        }

        // Determine the target index name to attach the alias to
        private String getTargetAliasIndexName(String index) {
            // Looks up the same tenantInfoProvider bean that getTenantId uses.
            TenantInfoProvider tenantBean =
                (TenantInfoProvider) BeanConfigUtil.getInstance().getBean("tenantInfoProvider");
            String tenant = tenantBean.getTenantId();

            // Both the parts and the contains checks below see the name with migrated removed.
            index = index.replace(MIGRATED, EMPTY);
            String[] parts = index.split(UNDERSCORE);

            // Analytics/audit indices with 5 parts keep all parts, only the tenant is replaced
            if (parts.length == 5 && (index.contains(ANALYTICS) || index.contains(AUDIT))) {
                // Reconstruct the index name 1st part gateway + _ + tenant + 3rd part + 4th part + 5th part
                return parts[0] + UNDERSCORE + tenant + UNDERSCORE + parts[2] + UNDERSCORE + parts[3] + UNDERSCORE
                    + parts[4];
            }

            // Logs indices does have 4 parts
            if (index.contains(LOG) || index.contains(SOLUTIONS)) {
                // Needs at least four parts. gateway_default_log_x becomes gateway_t1_log_x, and
                // any fifth part is dropped.
                return parts[0] + UNDERSCORE + tenant + UNDERSCORE + parts[2] + UNDERSCORE + parts[3];
            }

            // Other indices drop the hyphenated suffix of the 3rd part
            if (parts[2].contains(HYPHEN)) {
                parts[2] = parts[2].split(HYPHEN)[0];
            }

            return parts[0] + UNDERSCORE + tenant + UNDERSCORE + parts[2];
        }
    }

    /**
     * The config file is read again on every call. It looks for the source_versions entry whose
     * version equals the major.minor source version. No match, a read error or a parse error all
     * give an empty list, which leaves the simple group empty.
     */
    private List<String> getRestoreIndexListFromConfiguration() throws APIGException {
        String srcVersion = getSourceVersion();
        final JSONParser parser = new JSONParser(4032);
        try (final FileReader fr = new FileReader(MigrationConfigurations.MIGRATION_CONFIG_PATH.toFile())) {
            final JSONObject jsonObject = (JSONObject) parser.parse(fr);
            final JSONArray srcVersions = (JSONArray) jsonObject.get("source_versions");
            for (Object verConfig : srcVersions) {
                JSONObject versionConfig = (JSONObject) verConfig;
                String ver = (String) versionConfig.get("version");
                // Exact string comparison, so the config must use the same major.minor form that
                // getSourceVersion returns, for example "10.1".
                if (ver.equals(srcVersion)) {
                    JSONArray restoreIndices = (JSONArray) versionConfig.get("restore_indices");
                    return restoreIndices.stream().map(Object::toString).collect(Collectors.toList());
                }
            }
        } catch (IOException | ParseException e) {
            getLog().addLog(e.getMessage(), LOG_RES);
        }
        return Collections.emptyList();
    }

    /**
     * The max_threads value is cast to String, so the config must hold it as a JSON string such as
     * "4".
     */
    private Integer getMaxThreads() {
        final JSONParser parser = new JSONParser(4032);
        try (final FileReader fr = new FileReader(MigrationConfigurations.MIGRATION_CONFIG_PATH.toFile())) {
            final JSONObject jsonObject = (JSONObject) parser.parse(fr);
            final String maxThreads = (String) jsonObject.get(CONFIG_MAX_THREADS);
            // A missing or non-numeric value throws NumberFormatException, which is caught below.
            return Integer.parseInt(maxThreads);
        } catch (IOException | ParseException | NumberFormatException e) {
            getLog().addLog("Get max threads failed with: " + e.getMessage(), LOG_RES);
        }

        // Any value of zero or less makes execute fall back to MAX_THREADS.
        return -1;
    }

    /**
     * Substring match: the entry abc matches gateway_default_abc_x. An empty config list matches
     * nothing.
     */
    private boolean isRestore(List<String> restoreConfigIndices, String indexName) {
        final Optional<String> first = restoreConfigIndices.stream().filter(indexName::contains).findFirst();
        return first.isPresent();
    }

    /**
     * Reads the apiGatewayVersion document from the tenant's internal settings. It returns its
     * major.minor version, or "10.1" when the document or field is missing or the read throws
     * IOException.
     */
    private String getSourceVersion() throws APIGException {
        ElasticsearchClientImpl client = getESClient();

        try {
            final Map<String, String> document = client
                .getDocument(ES_INDEX_PREFIX + getTenantId(), "internalSettings", "apiGatewayVersion", Map.class);
            if (document == null || document.isEmpty() || document.get("apiGWSystemVersion") == null) {
                return VERSION_101;
            }
            return getMajorAndMinorVersion(document.get("apiGWSystemVersion"));
        } catch (IOException e) {
            getLog().addLog(e.getLocalizedMessage(), LOG_RES);
            return VERSION_101;
        }

    }

    /**
     * Looks up the bean again on each call instead of caching the tenant id.
     */
    private String getTenantId() {
        TenantInfoProvider tenantBean = (TenantInfoProvider) BeanConfigUtil.getInstance()
            .getBean("tenantInfoProvider");
        return tenantBean.getTenantId();
    }

    private static String getMajorAndMinorVersion(String version) {
        if (version == null || version.trim().length() == 0) {
            throw new IllegalArgumentException("Version is empty");
        }
        // "\\" + '.' builds the two-character regex \. so the dot is matched literally. 10.7.0
        // gives "10.7"; a version with no dot has one element, and split[1] throws.
        String[] split = version.split("\\" + '.');
        return split[0] + '.' + split[1];
    }

    /**
     * Must be called before execute, because execute reads indicesType when splitting the indices
     * and creating threads.
     */
    public void setIndicesType(IndicesType indicesType) {
        this.indicesType = indicesType;
    }
}
