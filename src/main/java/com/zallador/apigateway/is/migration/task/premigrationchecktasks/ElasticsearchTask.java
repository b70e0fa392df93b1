package com.zallador.apigateway.is.migration.task.premigrationchecktasks;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.repo.GatewayAPIRepository;
import com.zallador.apigateway.is.migration.MigrationConfigurations;
import com.zallador.apigateway.is.migration.MigrationUtility;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.TaskLog;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pre-migration check on the Elasticsearch cluster: node resource usage, the snapshot repository
 * named in the context, and the size of each gateway_ index.
 */
public class ElasticsearchTask implements PreMigrationCheck {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            ElasticsearchTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    public static final String REPO_NAME = "repoName";
    public static final String NODES_STATS_URL = "_nodes/stats/indices,os,process,jvm/store";
    /**
     * bytes=gb makes store.size a whole number of gigabytes, which isIndexUnderLimit parses with
     * Integer.parseInt and compares with the configured limit.
     */
    public static final String INDEX_URL = "_cat/indices?h=index,store.size&bytes=gb&format=json";
    public static final String INDICES = "/indices";
    public static final String STORE = "/store";
    public static final String TOTAL_DATA_SET_SIZE_IN_BYTES = "/total_data_set_size_in_bytes";
    public static final String OS = "/os";
    public static final String CPU = "/cpu";
    public static final String PERCENT = "/percent";
    public static final String MEM = "/mem";
    public static final String USED_PERCENT = "/used_percent";
    public static final String PROCESS = "/process";
    public static final String HEAP_USED_PERCENT = "/heap_used_percent";
    public static final String JVM = "/jvm";
    public static final String INDEX = "index";
    public static final String INDEX_PREFIX = "gateway_";
    public static final String STORE_SIZE = "store.size";
    public static final String EXCEEDS_THE_CONFIGURED_LIMIT = " exceeds the configured limit: ";
    /**
     * 1024 * 1024 = 1,048,576 bytes per MB, so 5,368,709,120 bytes gives 5120.00 MB.
     */
    public static final int CONVERT_BYTES_TO_MB = 1024 * 1024;
    /**
     * A configured maximum of 4 GB becomes 4096 MB.
     */
    public static final int CONVERT_GB_TO_MB = 1024;

    private ElasticsearchClient getEsClient() {
        return ((GatewayAPIRepository)BeanConfigUtil.getInstance().getBean("apiRepository")).getEsClient();

    }

    @Override
    public boolean check(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog taskLog) {
        // Evaluated left to right with short-circuit, so once one check fails the later ones are
        // neither run nor logged.
        return checkESMetrics(taskLog) && isESRepoConfigured(migrationWorkFlowContext,taskLog) && isIndexUnderLimit(taskLog);
    }

    /**
     * Checks the Elasticsearch metrics by retrieving the Elasticsearch node stats
     * and verifying the store size and CPU usage against the configured thresholds.
     *
     * <p>If the data set size exceeds the maximum Elasticsearch memory configured,
     * or if the CPU usage exceeds the configured threshold, the method will log an error and print the node stats.
     * Only an exceeded data set size makes the check fail.</p>
     *
     * @return false if the node stats could not be retrieved or the data set size exceeds the configured limit,
     *         true otherwise.
     */
    public boolean checkESMetrics(TaskLog taskLog) {
        // Get the Elasticsearch node stats
        JsonNode nodeStats = getEsClient().getNodesStats(NODES_STATS_URL);

        // Stats that cannot be read fail the check without any log entry.
        if (nodeStats == null) {
            return false; // Return false if node stats could not be retrieved
        }

        taskLog.addLog("ES node stats: " + nodeStats, LOG_RES);

        // Get the configured thresholds for Elasticsearch memory, CPU, and heap usage
        int maxESMemory = MigrationUtility.getMaxESMemoryFromConfig(); // Max ES memory in GB
        int cpuThreshold = MigrationUtility.getCPUThresholdFromConfig(); // CPU usage threshold in percentage
        int memoryThreshold = MigrationUtility.getMemoryThresholdFromConfig(); // Memory and heap usage threshold in percentage

        taskLog.addLog("Max ES Memory: " + maxESMemory, LOG_RES);
        taskLog.addLog("CPU Threshold: " + cpuThreshold, LOG_RES);
        taskLog.addLog("Memory Threshold: " + memoryThreshold, LOG_RES);
        // Iterate over each node's stats
        for (JsonNode node : nodeStats) {
            // Get the indices stats
            JsonNode indices = node.at(INDICES);
            // Get the store stats
            JsonNode store = indices.at(STORE);
            // Get the total data set size in bytes
            double sizeInBytes = store.at(TOTAL_DATA_SET_SIZE_IN_BYTES).asDouble();
            // Convert the size to MB
            double sizeInMB = sizeInBytes / CONVERT_BYTES_TO_MB;
            // Round the size to 2 decimal places
            sizeInMB =  Double.parseDouble(String.format(Locale.ROOT, "%.2f", sizeInMB));
            // Formatting with Locale.ROOT keeps a dot as the decimal separator, so parseDouble
            // accepts the rounded value. A stats path missing from the response reads as 0 and
            // never exceeds a limit.
            taskLog.addLog("ES Data Size: " + sizeInMB + " MB", LOG_RES);
            // Convert the maximum ES memory to MB
            int maxESMemoryInMB = maxESMemory * CONVERT_GB_TO_MB; // Convert GB to MB
            taskLog.addLog("Max ES Memory in MB: " + maxESMemoryInMB + " MB", LOG_RES);

            // Compare the data set size with the maximum allowed size
            if (sizeInMB > maxESMemoryInMB) {
                // If the size exceeds the maximum, print an error message and the node stats
                taskLog.addLog("ES Data Size: " + sizeInMB + " MB" + EXCEEDS_THE_CONFIGURED_LIMIT + maxESMemoryInMB, LOG_RES);
                taskLog.addLog("Migration configuration path: "+ MigrationConfigurations.MIGRATION_CONFIG_PATH, LOG_RES);
                printNodeStats(taskLog, nodeStats);
                // Returns on the first node over the limit; the remaining nodes are not inspected.
                return false; // Return false if the size is too large
            }

            // Get the OS stats
            JsonNode os = node.at(OS);
            // Get the CPU stats
            JsonNode cpu = os.at(CPU);
            // Get the percent CPU usage
            int cpuPercent = cpu.at(PERCENT).asInt();
            taskLog.addLog("OS CPU Percent: " + cpuPercent, LOG_RES);

            // Compare the percent CPU usage with the maximum allowed CPU usage
            if (cpuPercent > cpuThreshold) {
                // If the CPU usage exceeds the maximum, print an error message and the node stats
                taskLog.addLog("OS CPU Percent: " + cpuPercent + EXCEEDS_THE_CONFIGURED_LIMIT + cpuThreshold, LOG_RES);
                // The CPU, memory and heap thresholds only add log entries and never make the
                // check fail.
                printNodeStats(taskLog, nodeStats);
            }

            // Get the OS memory stats
            JsonNode mem = os.at(MEM);
            // Get the percent memory usage
            int usedMemoryPercent = mem.at(USED_PERCENT).asInt();
            taskLog.addLog("OS used memory percent: " + usedMemoryPercent, LOG_RES);

            // Compare the percent memory usage with the maximum allowed memory usage
            if (usedMemoryPercent > memoryThreshold) {
                // If the memory usage exceeds the maximum, print an error message and the node stats
                taskLog.addLog("OS used memory percent: " + usedMemoryPercent + EXCEEDS_THE_CONFIGURED_LIMIT + memoryThreshold, LOG_RES);
                printNodeStats(taskLog, nodeStats);
            }

            // Get the process stats
            JsonNode process = node.at(PROCESS);
            // Get the process CPU stats
            JsonNode processCPU = process.at(CPU);
            // Get the percent process CPU usage
            int processCPUPercent = processCPU.at(PERCENT).asInt();
            taskLog.addLog("Process CPU Percent: " + processCPUPercent, LOG_RES);

            // Compare the percent process CPU usage with the maximum allowed CPU usage
            if (processCPUPercent > cpuThreshold) {
                // If the process CPU usage exceeds the maximum, print an error message and the node stats
                taskLog.addLog("Process CPU Percent: " + processCPUPercent + EXCEEDS_THE_CONFIGURED_LIMIT + cpuThreshold, LOG_RES);
                // Process CPU is compared with the same threshold as OS CPU.
                printNodeStats(taskLog, nodeStats);
            }

            // Get the JVM stats
            JsonNode jvm = node.at(JVM);
            // Get the JVM memory stats
            JsonNode jvmMem = jvm.at(MEM);
            // Get the percent heap usage
            int heapUsedPercent = jvmMem.at(HEAP_USED_PERCENT).asInt();
            taskLog.addLog("Heap used percent: " + heapUsedPercent, LOG_RES);

            // Compare the percent heap usage with the maximum allowed heap usage
            if (heapUsedPercent > memoryThreshold) {
                // If the heap usage exceeds the maximum, print an error message and the node stats
                taskLog.addLog("Heap used percent: " + heapUsedPercent + EXCEEDS_THE_CONFIGURED_LIMIT + memoryThreshold, LOG_RES);
                // Heap usage shares the memory threshold with OS memory.
                printNodeStats(taskLog, nodeStats);
            }
        }

        // Also reached when the stats contain no nodes.
        return true;
    }

    private void printNodeStats(TaskLog taskLog, JsonNode nodeStats) {
        taskLog.addLog("ES Node Stats: " + nodeStats, LOG_RES);
    }

    private boolean isESRepoConfigured(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog taskLog) {
        String repoName = migrationWorkFlowContext.getInputConfig().get(REPO_NAME);

        // The repo name is taken from the input config without a check, so a missing entry is
        // passed on as null.
        boolean repoExist = getEsClient().repositoryExists(repoName);
        taskLog.addLog("Repo: "+ repoName +", found: "+repoExist, LOG_RES);
        return repoExist;
    }

    /**
     * Passes when the listing is blank. Only indexes starting with "gateway_" count, and a size
     * equal to the limit passes: with a limit of 10, "10" passes and "11" fails. A missing or
     * non-integer store.size throws out of check.
     */
    private boolean isIndexUnderLimit(TaskLog taskLog) {
        String indices = getEsClient().getIndicesWithStoreSize(INDEX_URL);
        taskLog.addLog("Indices with store size: " + indices, LOG_RES);
        if(StringUtils.isNotBlank(indices)) {
            JSONArray indicesArray = new JSONArray(indices);
            int maxIndexDataSize = MigrationUtility.getESIndexMaxDataSize();
            for (int i = 0; i < indicesArray.length(); i++) {
                JSONObject object = indicesArray.getJSONObject(i);
                if(object.getString(INDEX).startsWith(INDEX_PREFIX) && Integer.parseInt(object.getString(STORE_SIZE)) > maxIndexDataSize) {
                    taskLog.addLog( object.getString(INDEX) +" index exceeds size "+maxIndexDataSize, LOG_RES);
                    return false;
                }
            }
        }
        taskLog.addLog("Indices under expected size",LOG_RES);
        return true;
    }

}
